package com.dorrobex.agora;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins AgoraRTMModule as the engine does: one module per page, each call by name with its JSON,
 * one-shot replies returned and events from kept listener contexts recorded per page. Every page
 * is closed after each test, which logs its user out of the shared in-process service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

    /** One reply to a call: err is null on success. */
    record Reply(JSONObject ret, JSONObject err) {
        String msg() {
            return err == null ? null : err.optString("msg");
        }
    }

    final class Page {
        final AgoraRTMModule module = new AgoraRTMModule(new UZWebView(RuntimeEnvironment.getApplication()));
        final List<JSONObject> events = new ArrayList<>();

        Reply call(String method, String json) throws Exception {
            Reply[] reply = new Reply[1];
            UZModuleContext context = new UZModuleContext(new JSONObject(json), (ret, err, delete) -> {
                if (!delete) {
                    events.add(ret);
                    return;
                }
                assertNull("a second reply to " + method, reply[0]);
                reply[0] = new Reply(ret, err);
            });
            Object result = AgoraRTMModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                    .invoke(module, context);
            return result instanceof ModuleResult ? new Reply(((ModuleResult) result).getResult(), null) : reply[0];
        }

        Reply call(String method) throws Exception {
            return call(method, "{}");
        }

        JSONObject ok(String method, String json) throws Exception {
            Reply reply = call(method, json);
            assertNull(method + " failed: " + reply.err(), reply.err());
            assertTrue(reply.ret().getBoolean("status"));
            return reply.ret();
        }

        /** The last recorded event of that type, which must be there. */
        JSONObject event(String type) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).optString("evenType").equals(type)) {
                    return events.get(i);
                }
            }
            fail("no " + type + " in " + events);
            return null;
        }

        boolean got(String type) {
            return events.stream().anyMatch(e -> e.optString("evenType").equals(type));
        }
    }

    private final List<Page> pages = new ArrayList<>();

    Page page() throws Exception {
        Page page = new Page();
        pages.add(page);
        page.ok("createInstance", "{\"appId\":\"demo\"}");
        page.call("addEventListener");
        return page;
    }

    Page loggedIn(String userId) throws Exception {
        Page page = page();
        page.ok("login", "{\"userId\":\"" + userId + "\"}");
        return page;
    }

    @After
    public void closePages() {
        for (Page page : pages) {
            page.module.onClean();
        }
    }
}
