/*
 * Declares an empty model type with no fields or methods.
 */
package com.telnemex.common.model;

public class Ad {

}
