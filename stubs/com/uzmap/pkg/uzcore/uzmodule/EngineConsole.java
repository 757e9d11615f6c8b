// Console that plays the APICloud engine's part for AgoraRTMModule, which has no engine here.
// Each input line is "<page> <method> [<json>]": the first line of a page makes its web view and
// module, and each line calls jsmethod_<method> with the JSON, printing every reply and event as
// "<page> <method> <ret> <err>". "<page> close" closes the page, as the engine does.
package com.uzmap.pkg.uzcore.uzmodule;

import com.dorrobex.agora.AgoraRTMModule;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineConsole {

    public static void main(String[] args) throws Exception {
        Map<String, AgoraRTMModule> pages = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length < 2) {
                continue;
            }
            String page = words[0];
            String method = words[1];
            UZModule module = pages.computeIfAbsent(page, p -> new AgoraRTMModule(new UZWebView(null)));
            if (method.equals("close")) {
                module.onClean();
                continue;
            }
            try {
                Method jsMethod = AgoraRTMModule.class.getMethod("jsmethod_" + method, UZModuleContext.class);
                JSONObject params = new JSONObject(words.length > 2 ? words[2] : "{}");
                Object result = jsMethod.invoke(module, new UZModuleContext(params,
                        (ret, err, delete) -> System.out.println(page + " " + method + " " + ret + " " + err)));
                if (result instanceof ModuleResult) {
                    System.out.println(page + " " + method + " " + ((ModuleResult) result).getResult());
                }
            } catch (NoSuchMethodException e) {
                System.out.println(page + " " + method + " error: unknown method");
            } catch (JSONException e) {
                System.out.println(page + " " + method + " error: " + e.getMessage());
            }
        }
    }
}
