/*
 * Same fragment host as FragmentActivity under its own class, adding no behavior.
 */
package com.telnemex.common.controller;

public class TranslucentFragmentActivity extends FragmentActivity {

}
