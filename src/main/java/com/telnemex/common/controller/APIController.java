/*
 * Contract for running an API request, with or without a HUD.
 */
package com.telnemex.common.controller;

import com.telnemex.common.model.APIRequest;
import com.telnemex.common.view.MyHUD;

public interface APIController {
    void execute(APIRequest request);
    void execute(APIRequest request, MyHUD hud);
}
