/*
 * Exposes a Spring MVC endpoint at /custom/sap/Validation that passes the request's process and
 * activity ids to VFaktury.ValidationFields and returns its string result in a map written as the
 * response body.
 */
package com.valdador.pwfl.servlet.extension.P0039.SAP;

import com.talrarex.util.extension.P0039.SAP.validation.VFaktury;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/sap")
public class SAPController {

    public static Logger log = Logger.getLogger(SAPController.class);

    @RequestMapping(value = "Validation")
    @ResponseBody
    public Map<String, Object> P0039Validation(@RequestParam String sProcessId, @RequestParam String sActivityId) {
        Map<String, Object> response = new HashMap<>();
        try {
            String sResult = VFaktury.ValidationFields(sProcessId, sActivityId);
            log.debug(sResult);
            response.put("komunikat", sResult);
        }
        catch (Exception e) {
            // Any exception is only logged, so the caller gets an empty map with no "komunikat"
            // key.
            log.error(e.getMessage(), e);
        }

        return response;
    }
}
