/*
 * Exposes a real-time messaging client to script running in a web view. Each jsmethod_ method
 * reads its arguments from the UZModuleContext, checks them, calls the SDK and answers through the
 * same context with a status object or an error pair. The module holds at most one client, one
 * channel and one call manager. createInstance must run before client methods, createChannel
 * before channel methods, and getRtmCallManager before invitation methods, and each missing-object
 * guard replies with code -1. The module itself is the listener for client, channel and call
 * events, and turns each one into a JSON object sent to the context the script registered for that
 * kind of event.
 */
package com.dorrobex.agora;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtm.ChannelAttributeOptions;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmAttribute;
import io.agora.rtm.RtmCallEventListener;
import io.agora.rtm.RtmCallManager;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmChannelMemberCount;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for all three SDK interfaces. It is passed to
 * RtmClient.createInstance for client events, to createChannel for channel events, and to the call
 * manager in getRtmCallManager for invitation events. Each kind of event is forwarded to its own
 * stored context field, so all three streams share this object's state.
 */
public class AgoraRTMModule extends UZModule implements RtmClientListener,RtmChannelListener,RtmCallEventListener {

    /**
     * Null until createInstance succeeds, and null again after unInitialize or onClean. Every
     * client-level jsmethod checks it first and answers "createInstance is no runing" when it is
     * null. Join, leave, member listing and the channel id query check mRtmChannel instead.
     */
    private RtmClient mRtmClient;
    /**
     * Assigned only in getRtmCallManager, from the current client. Every place that releases the
     * client also sets this to null, so a manager is never kept after the client it came from is
     * gone. The four invitation methods check this field and nothing else.
     */
    private RtmCallManager mRtmCallManager;
    /**
     * The single channel this module works with. createChannel replaces it, and
     * unChannelInitialize and onClean release it. unInitialize leaves it in place, so it can
     * outlive the client that created it.
     */
    private RtmChannel mRtmChannel;
    /**
     * Each listener slot holds one context that is reused for every later event. A second add call
     * replaces the first context, so only the most recent script callback gets events, and the
     * remove methods only clear the slot.
     */
    private UZModuleContext clientEventListener;
    /**
     * Receives the local and remote invitation events. It is independent of mRtmCallManager and
     * can be set before or after getRtmCallManager.
     */
    private UZModuleContext callEventListener;
    /**
     * Receives events of whichever channel is held in mRtmChannel. Replacing the channel does not
     * change this slot.
     */
    private UZModuleContext channelEventListener;

    /**
     * Outgoing invitations keyed by callee id. sendLocalInvitation writes them and
     * cancelLocalInvitation reads them. Entries are only added or overwritten, never removed, and
     * neither unInitialize nor onClean clears the map.
     */
    private HashMap<String,LocalInvitation> localInvitations = new HashMap<String, LocalInvitation>();
    /**
     * Incoming invitations keyed by caller id. The remote invitation handlers add, replace and
     * remove entries. Accept and refuse look the SDK object up here because the script only has
     * the caller id it saw in an event.
     */
    private HashMap<String,RemoteInvitation> remoteInvitations = new HashMap<String, RemoteInvitation>();

    /**
     * Only passes the web view to the base class. No SDK object is created here, so every slot
     * starts null and the script has to call createInstance first.
     */
    public AgoraRTMModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Cleanup hook of the module base class. The client and the channel are each released and set
     * to null if present. The listener contexts and both invitation maps are left as they are.
     */
    @Override
    protected void onClean() {
        super.onClean();
        // Setting mRtmCallManager to null together with the client keeps it non-null only while
        // its client exists.
        if(mRtmClient != null){
            mRtmClient.release();
            mRtmClient = null;
            mRtmCallManager = null;
        }

        // The channel is released on its own because its slot is independent of the client slot.
        // After onClean both slots are null.
        if (mRtmChannel != null){
            mRtmChannel.release();
            mRtmChannel = null;
        }
    }

    //create RTM Instance
    public void jsmethod_createInstance(final UZModuleContext moduleContext){
        // The app id is the only argument. An empty or missing value is rejected before the SDK is
        // touched, so an existing client stays as it was.
        String appId = moduleContext.optString("appId");
        if(TextUtils.isEmpty(appId)){
            // Every argument error in this module uses the same shape: ret {"status":false} and
            // err {"code":-1,"msg":text}, passed together to moduleContext.error. SDK callback
            // errors use the same keys but carry the SDK's code and description.
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","appId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        try {
            // If createInstance throws, the assignment never happens, so mRtmClient keeps whatever
            // value it had before this call. The error reply carries the exception message.
            // Otherwise the earlier client is released, as unInitialize does.
            RtmClient rtmClient = RtmClient.createInstance(context(),appId,this);
            if(mRtmClient != null){
                mRtmClient.release();
                mRtmCallManager = null;
            }
            // mRtmChannel is not touched here. A channel created from the earlier client stays in
            // its slot until createChannel or unChannelInitialize runs. Events of the new client
            // reach clientEventListener because this module was passed as its listener.
            mRtmClient = rtmClient;
            // Success replies to single calls are just {"status":true} unless a method adds data.
            // They pass true as the second flag, while repeated event deliveries pass false.
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }catch (Exception e){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg",e.getMessage());
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * Keeps the calling context and does not answer it now. Later it receives the connection
     * state, peer message, token expiry and peer status objects built by the four client handlers
     * below.
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext){
        clientEventListener = moduleContext;
    }

    /**
     * Clears the slot. Client events that arrive afterwards are still built, then dropped by the
     * null checks in the handlers.
     */
    public void jsmethod_removeEventListener(UZModuleContext moduleContext){
        clientEventListener = null;
    }

    /**
     * The SDK's state and reason integers are passed through unchanged. The event key is spelled
     * "evenType" in every event this module sends, so scripts must read that exact name.
     */
    @Override
    public void onConnectionStateChanged(int state, int reason) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onConnectionStateChanged");
        setJSONObject(ret,"state",state);
        setJSONObject(ret,"reason",reason);
        // The object is built before the listener check, so it is built and thrown away when no
        // listener is set. The false flag is what every event delivery in this module uses.
        if(clientEventListener != null){
            clientEventListener.success(ret,false);
        }
    }

    /**
     * Peer message event. The sender id sits at the top level and the message fields are nested
     * under "message". Example: text "hi" from peer "u1" gives
     * {"evenType":"onMessageReceived","peerId":"u1","message":{"messageType":..,"text":"hi","serverReceivedTs":..,"isOfflineMessage":..}}.
     */
    @Override
    public void onMessageReceived(RtmMessage message, String peerId) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onMessageReceived");
        setJSONObject(ret,"peerId",peerId);
        JSONObject msg = new JSONObject();
        // A null message still yields an empty "message" object, so the event keeps the same
        // layout for the script.
        if(message != null){
            setJSONObject(msg,"messageType",message.getMessageType());
            setJSONObject(msg,"text",message.getText());
            setJSONObject(msg,"serverReceivedTs",message.getServerReceivedTs());
            setJSONObject(msg,"isOfflineMessage",message.isOfflineMessage());
        }
        setJSONObject(ret,"message",msg);
        if(clientEventListener != null){
            clientEventListener.success(ret,false);
        }
    }

    /**
     * Carries nothing beyond the event type. renewToken is the module's way for the script to
     * supply a new token to the live client.
     */
    @Override
    public void onTokenExpired() {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onTokenExpired");
        if(clientEventListener != null){
            clientEventListener.success(ret,false);
        }
    }

    /**
     * Copies the peer-to-status map into a JSON object keyed by peer id and keeps the SDK's
     * integer values as they are. Example: {"u1":0,"u2":2} becomes "peersStatus":{"u1":0,"u2":2}.
     */
    @Override
    public void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onPeersOnlineStatusChanged");
        JSONObject data = new JSONObject();
        // A null map gives an empty peersStatus object. An empty peer id key is skipped by
        // setJSONObject.
        if(peersStatus != null){
            for (String key : peersStatus.keySet()){
                setJSONObject(data,key,peersStatus.get(key));
            }
        }
        setJSONObject(ret,"peersStatus",data);
        if(clientEventListener != null){
            clientEventListener.success(ret,false);
        }
    }

    /**
     * Only userId is required. The token is read but not checked, so whatever optString returns
     * for it is passed to the SDK unchanged. renewToken, by contrast, rejects an empty token.
     */
    public void jsmethod_login(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String token = moduleContext.optString("token");
        String userId = moduleContext.optString("userId");
        if(TextUtils.isEmpty(userId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","userId is null");
            moduleContext.error(ret,err,true);
            return;
        }

        // The reply comes from the SDK callback, not from this method's return, so the script
        // hears back only once login succeeds or fails. On failure, errorInfo's code and
        // description become err.code and err.msg. Most async methods below follow this same
        // pattern.
        mRtmClient.login(token, userId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Logs out without releasing the client, so login can run again on the same instance. Only
     * unInitialize or onClean drop the client.
     */
    public void jsmethod_logout(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmClient.logout(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Always answers success, also when no client exists. Only the client and call manager are
     * dropped. mRtmChannel, the listener contexts and both invitation maps remain, so methods that
     * check only mRtmChannel still reach the stored channel object.
     */
    public void jsmethod_unInitialize(final UZModuleContext moduleContext){
        if(mRtmClient != null){
            mRtmClient.release();
            mRtmClient = null;
            mRtmCallManager = null;
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"status",true);
        moduleContext.success(ret,true);
    }

    /**
     * Both peerId and message are required. enableOffline and enableHistorical default to false
     * and are copied field by field into SendMessageOptions.
     */
    public void jsmethod_sendMessageToPeer(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String peerId = moduleContext.optString("peerId");
        String message = moduleContext.optString("message");
        boolean enableOffline = moduleContext.optBoolean("enableOffline",false);
        boolean enableHistorical = moduleContext.optBoolean("enableHistorical",false);
        if(TextUtils.isEmpty(peerId) || TextUtils.isEmpty(message)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","peerId or message is null");
            moduleContext.error(ret,err,true);
            return;
        }
        // The message object is created by the client from plain text, so only text messages are
        // sent from here.
        RtmMessage rtmMessage = mRtmClient.createMessage(message);
        SendMessageOptions options = new SendMessageOptions();
        options.enableOfflineMessaging = enableOffline;
        options.enableHistoricalMessaging = enableHistorical;
        mRtmClient.sendMessageToPeer(peerId,rtmMessage,options,new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Replies with one boolean per peer under "data". Example: peerIds ["u1","u2"] gives data
     * {"u1":true,"u2":false} as the SDK reports them.
     */
    public void jsmethod_queryPeersOnlineStatus(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray peerIds = moduleContext.optJSONArray("peerIds");
        // Only a missing array or an array with no elements is rejected here. Element contents are
        // checked in the loop below.
        if(peerIds == null || peerIds.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","peerIds is null");
            moduleContext.error(ret,err,true);
            return;
        }
        // A HashSet drops duplicates and the loop skips empty entries, so ["u1","","u1","u2"]
        // becomes {"u1","u2"}. If every element is empty, the set is empty but still goes to the
        // SDK.
        Set<String> list = new HashSet<>();
        for (int i = 0;i < peerIds.length();i ++){
            String key = peerIds.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }

        mRtmClient.queryPeersOnlineStatus(list,new ResultCallback<Map<String, Boolean>>() {
            @Override
            public void onSuccess(Map<String, Boolean> stringBooleanMap) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                JSONObject data = new JSONObject();
                // Each peer id from the result map is copied with its Boolean value. The order of
                // keys in "data" follows the map's iteration.
                for (String key : stringBooleanMap.keySet()){
                    setJSONObject(data,key,stringBooleanMap.get(key));
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * Input handling is the same as in queryPeersOnlineStatus: duplicates are merged and empty ids
     * skipped. The reply is only a status. Status changes of subscribed peers are reported through
     * onPeersOnlineStatusChanged on clientEventListener.
     */
    public void jsmethod_subscribePeersOnlineStatus(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray peerIds = moduleContext.optJSONArray("peerIds");
        if(peerIds == null || peerIds.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","peerIds is null");
            moduleContext.error(ret,err,true);
            return;
        }
        // Same set building as in queryPeersOnlineStatus. For example ["a","a"] subscribes "a"
        // once.
        Set<String> list = new HashSet<>();
        for (int i = 0;i < peerIds.length();i ++){
            String key = peerIds.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }
        mRtmClient.subscribePeersOnlineStatus(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Mirror of subscribePeersOnlineStatus with the same peer id set rules. Only the client method
     * differs.
     */
    public void jsmethod_unsubscribePeersOnlineStatus(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray peerIds = moduleContext.optJSONArray("peerIds");
        if(peerIds == null || peerIds.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","peerIds is null");
            moduleContext.error(ret,err,true);
            return;
        }
        Set<String> list = new HashSet<>();
        for (int i = 0;i < peerIds.length();i ++){
            String key = peerIds.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }

        mRtmClient.unsubscribePeersOnlineStatus(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * option is read as an int, defaults to 0 when absent and is passed on without a range check.
     * The reply lists peer ids as a JSON array under "data".
     */
    public void jsmethod_queryPeersBySubscriptionOption(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        int option = moduleContext.optInt("option",0);
        mRtmClient.queryPeersBySubscriptionOption(option, new ResultCallback<Set<String>>() {
            @Override
            public void onSuccess(Set<String> strings) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                JSONArray data = new JSONArray();
                // Ids are appended in the set's iteration order, so scripts should not rely on any
                // ordering.
                for (String key : strings){
                    data.put(key);
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * The "attribute" object becomes a list of key-value pairs. An absent or empty object is
     * rejected, so at least one pair is always sent.
     */
    public void jsmethod_setLocalUserAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONObject attribute = moduleContext.optJSONObject("attribute");
        if(attribute == null || attribute.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attribute is null");
            moduleContext.error(ret,err,true);
            return;
        }
        List<RtmAttribute> list = new ArrayList<>();
        Iterator<String> it = attribute.keys();
        while (it.hasNext()) {
            String key = it.next();
            // optString turns non-string values into their text form. For example
            // {"level":3,"name":"a"} gives pairs level="3" and name="a".
            String value = attribute.optString(key);
            list.add(new RtmAttribute(key,value));
        }
        mRtmClient.setLocalUserAttributes(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Builds the attribute list exactly as setLocalUserAttributes does. The two methods differ
     * only in the client method called.
     */
    public void jsmethod_addOrUpdateLocalUserAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONObject attribute = moduleContext.optJSONObject("attribute");
        if(attribute == null || attribute.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attribute is null");
            moduleContext.error(ret,err,true);
            return;
        }
        List<RtmAttribute> list = new ArrayList<>();
        Iterator<String> it = attribute.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = attribute.optString(key);
            list.add(new RtmAttribute(key,value));
        }
        mRtmClient.addOrUpdateLocalUserAttributes(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * Keys go into a List, not a Set, so duplicates are passed on while empty entries are skipped.
     * For example ["a","","a"] becomes ["a","a"].
     */
    public void jsmethod_deleteLocalUserAttributesByKeys(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray attributeKeys = moduleContext.optJSONArray("attributeKeys");
        if(attributeKeys == null || attributeKeys.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attributeKeys is null");
            moduleContext.error(ret,err,true);
            return;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0;i < attributeKeys.length();i ++){
            String key = attributeKeys.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }
        mRtmClient.deleteLocalUserAttributesByKeys(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Takes no arguments. Only the client check can fail before the SDK call.
     */
    public void jsmethod_clearLocalUserAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmClient.clearLocalUserAttributes(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * The reply echoes userId and turns the attribute list into an object keyed by attribute key.
     * Example: [("a","1"),("b","2")] gives data {"a":"1","b":"2"}. If two attributes shared a key,
     * the later put would win.
     */
    public void jsmethod_getUserAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String userId = moduleContext.optString("userId");
        if(TextUtils.isEmpty(userId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","userId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmClient.getUserAttributes(userId, new ResultCallback<List<RtmAttribute>>() {
            @Override
            public void onSuccess(List<RtmAttribute> rtmAttributes) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                // userId is captured from the enclosing method. It is never reassigned, which lets
                // the anonymous callback use it.
                setJSONObject(ret,"userId",userId);
                JSONObject data = new JSONObject();
                if(rtmAttributes != null){
                    for (RtmAttribute attribute : rtmAttributes){
                        setJSONObject(data,attribute.getKey(),attribute.getValue());
                    }
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * userId is checked before attributeKeys, so a call missing both reports "userId is null". Key
     * handling matches deleteLocalUserAttributesByKeys, and the reply shape matches
     * getUserAttributes.
     */
    public void jsmethod_getUserAttributesByKeys(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String userId = moduleContext.optString("userId");
        if(TextUtils.isEmpty(userId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","userId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray attributeKeys = moduleContext.optJSONArray("attributeKeys");
        if(attributeKeys == null || attributeKeys.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attributeKeys is null");
            moduleContext.error(ret,err,true);
            return;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0;i < attributeKeys.length();i ++){
            String key = attributeKeys.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }
        mRtmClient.getUserAttributesByKeys(userId, list, new ResultCallback<List<RtmAttribute>>() {
            @Override
            public void onSuccess(List<RtmAttribute> rtmAttributes) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                setJSONObject(ret,"userId",userId);
                JSONObject data = new JSONObject();
                if(rtmAttributes != null){
                    for (RtmAttribute attribute : rtmAttributes){
                        setJSONObject(data,attribute.getKey(),attribute.getValue());
                    }
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Targets a channel by id through the client, so it needs createInstance but not createChannel
     * or joining. channelId is checked first, then attribute.
     */
    public void jsmethod_setChannelAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONObject attribute = moduleContext.optJSONObject("attribute");
        if(attribute == null || attribute.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attribute is null");
            moduleContext.error(ret,err,true);
            return;
        }
        // Defaults to false when absent. It is the only field set on the ChannelAttributeOptions
        // below.
        boolean enableNotification = moduleContext.optBoolean("enableNotificationToChannelMembers",false);
        List<RtmChannelAttribute> list = new ArrayList<>();
        Iterator<String> it = attribute.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = attribute.optString(key);
            // Values pass through optString as in the local user attribute methods, so numbers and
            // booleans arrive as text.
            list.add(new RtmChannelAttribute(key,value));
        }
        ChannelAttributeOptions option = new ChannelAttributeOptions();
        option.setEnableNotificationToChannelMembers(enableNotification);
        mRtmClient.setChannelAttributes(channelId, list, option, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });


    }

    /**
     * Same checks, list building and notification option as setChannelAttributes. Only the client
     * method differs.
     */
    public void jsmethod_addOrUpdateChannelAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONObject attribute = moduleContext.optJSONObject("attribute");
        if(attribute == null || attribute.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attribute is null");
            moduleContext.error(ret,err,true);
            return;
        }
        boolean enableNotification = moduleContext.optBoolean("enableNotificationToChannelMembers",false);
        List<RtmChannelAttribute> list = new ArrayList<>();
        Iterator<String> it = attribute.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = attribute.optString(key);
            list.add(new RtmChannelAttribute(key,value));
        }
        ChannelAttributeOptions option = new ChannelAttributeOptions();
        option.setEnableNotificationToChannelMembers(enableNotification);
        mRtmClient.addOrUpdateChannelAttributes(channelId, list, option, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * channelId is checked before attributeKeys. Keys are collected into a List with empty entries
     * skipped and duplicates kept, then sent with the notification option.
     */
    public void jsmethod_deleteChannelAttributesByKeys(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray attributeKeys = moduleContext.optJSONArray("attributeKeys");
        if(attributeKeys == null || attributeKeys.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attributeKeys is null");
            moduleContext.error(ret,err,true);
            return;
        }
        boolean enableNotification = moduleContext.optBoolean("enableNotificationToChannelMembers",false);
        List<String> list = new ArrayList<>();
        for (int i = 0;i < attributeKeys.length();i ++){
            String key = attributeKeys.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }
        ChannelAttributeOptions option = new ChannelAttributeOptions();
        option.setEnableNotificationToChannelMembers(enableNotification);
        mRtmClient.deleteChannelAttributesByKeys(channelId, list, option, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Needs only channelId. The notification flag defaults to false as in the other channel
     * attribute writers.
     */
    public void jsmethod_clearChannelAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        boolean enableNotificationToChannelMembers = moduleContext.optBoolean("enableNotificationToChannelMembers",false);
        ChannelAttributeOptions option = new ChannelAttributeOptions();
        option.setEnableNotificationToChannelMembers(enableNotificationToChannelMembers);
        mRtmClient.clearChannelAttributes(channelId, option, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Channel attributes come back as an array of objects rather than a keyed object. Each object
     * holds key, value, the id of the user who last updated it, and the update timestamp. Example:
     * one attribute gives data [{"key":"k","value":"v","userId":"u1","updateTs":..}].
     */
    public void jsmethod_getChannelAllAttributes(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmClient.getChannelAttributes(channelId, new ResultCallback<List<RtmChannelAttribute>>() {
            @Override
            public void onSuccess(List<RtmChannelAttribute> rtmChannelAttributes) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                JSONArray data = new JSONArray();
                // A null list gives an empty "data" array, and the reply still has status true.
                if(rtmChannelAttributes != null){
                    for (RtmChannelAttribute attribute : rtmChannelAttributes){
                        JSONObject temp = new JSONObject();
                        setJSONObject(temp,"key",attribute.getKey());
                        setJSONObject(temp,"value",attribute.getValue());
                        setJSONObject(temp,"userId",attribute.getLastUpdateUserId());
                        setJSONObject(temp,"updateTs",attribute.getLastUpdateTs());
                        data.put(temp);
                    }
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * Same checks as deleteChannelAttributesByKeys, without the notification flag. The reply uses
     * the same array layout as getChannelAllAttributes.
     */
    public void jsmethod_getChannelAttributesByKeys(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray attributeKeys = moduleContext.optJSONArray("attributeKeys");
        if(attributeKeys == null || attributeKeys.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","attributeKeys is null");
            moduleContext.error(ret,err,true);
            return;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0;i < attributeKeys.length();i ++){
            String key = attributeKeys.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }
        mRtmClient.getChannelAttributesByKeys(channelId, list, new ResultCallback<List<RtmChannelAttribute>>() {
            @Override
            public void onSuccess(List<RtmChannelAttribute> rtmChannelAttributes) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                JSONArray data = new JSONArray();
                if(rtmChannelAttributes != null){
                    for (RtmChannelAttribute attribute : rtmChannelAttributes){
                        JSONObject temp = new JSONObject();
                        setJSONObject(temp,"key",attribute.getKey());
                        setJSONObject(temp,"value",attribute.getValue());
                        setJSONObject(temp,"userId",attribute.getLastUpdateUserId());
                        setJSONObject(temp,"updateTs",attribute.getLastUpdateTs());
                        data.put(temp);
                    }
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * Takes a list of channel ids rather than using mRtmChannel, so counts can be asked for
     * channels this module never created. Each result becomes {"channelID":..,"memberCount":..},
     * with a capital ID in the key.
     */
    public void jsmethod_getChannelMemberCount(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        JSONArray channelIds = moduleContext.optJSONArray("channelIds");
        if(channelIds == null || channelIds.length() == 0){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelIds is null");
            moduleContext.error(ret,err,true);
            return;
        }
        // List semantics: empty ids are skipped and duplicates are kept.
        List<String> list = new ArrayList<>();
        for (int i = 0;i < channelIds.length();i ++){
            String key = channelIds.optString(i);
            if(!TextUtils.isEmpty(key)){
                list.add(key);
            }
        }
        mRtmClient.getChannelMemberCount(list, new ResultCallback<List<RtmChannelMemberCount>>() {
            @Override
            public void onSuccess(List<RtmChannelMemberCount> rtmChannelMemberCounts) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                JSONArray data = new JSONArray();
                if(rtmChannelMemberCounts != null){
                    for (RtmChannelMemberCount memberCount : rtmChannelMemberCounts){
                        JSONObject temp = new JSONObject();
                        setJSONObject(temp,"channelID",memberCount.getChannelID());
                        setJSONObject(temp,"memberCount",memberCount.getMemberCount());
                        data.put(temp);
                    }
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    public void jsmethod_createChannel(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        // The channel id is checked before anything is released, so a bad id leaves the current
        // channel in place.
        String channelId = moduleContext.optString("channelId");
        if(TextUtils.isEmpty(channelId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","channelId is null");
            moduleContext.error(ret,err,true);
            return;
        }
        try {
            // Channel events for this channel are delivered to this module and forwarded to
            // channelEventListener. A later createChannel releases the channel held here and
            // replaces it. If createChannel throws, the previous channel stays.
            RtmChannel rtmChannel = mRtmClient.createChannel(channelId,this);
            if(mRtmChannel != null){
                mRtmChannel.release();
            }
            mRtmChannel = rtmChannel;
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }catch (Exception e){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg",e.getMessage());
            moduleContext.error(ret,err,true);
        }

    }

    /**
     * One context serves all channel events. Member and message events carry channelId, while
     * count and attribute events carry no channel id.
     */
    public void jsmethod_addChannelEventListener(UZModuleContext moduleContext){
        channelEventListener = moduleContext;
    }

    public void jsmethod_removeChannelEventListener(UZModuleContext moduleContext){
        channelEventListener = null;
    }

    /**
     * The count is forwarded as the SDK reports it, under "memberCount".
     */
    @Override
    public void onMemberCountUpdated(int memberCount) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onMemberCountUpdated");
        setJSONObject(ret,"memberCount",memberCount);
        if(channelEventListener != null){
            channelEventListener.success(ret,false);
        }
    }

    /**
     * Uses the same per-attribute layout as getChannelAllAttributes, so query replies and update
     * events can be parsed the same way. A null list gives an empty "data" array.
     */
    @Override
    public void onAttributesUpdated(List<RtmChannelAttribute> attributeList) {
        JSONArray data = new JSONArray();
        if(attributeList != null){
            for (RtmChannelAttribute attribute : attributeList){
                JSONObject temp = new JSONObject();
                setJSONObject(temp,"key",attribute.getKey());
                setJSONObject(temp,"value",attribute.getValue());
                setJSONObject(temp,"userId",attribute.getLastUpdateUserId());
                setJSONObject(temp,"updateTs",attribute.getLastUpdateTs());
                data.put(temp);
            }
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onAttributesUpdated");
        setJSONObject(ret,"data",data);
        if(channelEventListener != null){
            channelEventListener.success(ret,false);
        }
    }

    /**
     * Shares the evenType "onMessageReceived" with the peer message event. Scripts tell them apart
     * by which listener received the event, and by channelId and userId here versus peerId there.
     * isOfflineMessage is not included for channel messages.
     */
    @Override
    public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember rtmChannelMember) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onMessageReceived");
        JSONObject msg = new JSONObject();
        if(rtmMessage != null){
            setJSONObject(msg,"messageType",rtmMessage.getMessageType());
            setJSONObject(msg,"text",rtmMessage.getText());
            setJSONObject(msg,"serverReceivedTs",rtmMessage.getServerReceivedTs());
        }
        setJSONObject(ret,"message",msg);
        setJSONObject(ret,"channelId",rtmChannelMember.getChannelId());
        setJSONObject(ret,"userId",rtmChannelMember.getUserId());
        if(channelEventListener != null){
            channelEventListener.success(ret,false);
        }
    }

    /**
     * Join and leave events carry only channelId and userId, read from the member object.
     */
    @Override
    public void onMemberJoined(RtmChannelMember rtmChannelMember) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onMemberJoined");
        setJSONObject(ret,"channelId",rtmChannelMember.getChannelId());
        setJSONObject(ret,"userId",rtmChannelMember.getUserId());
        if(channelEventListener != null){
            channelEventListener.success(ret,false);
        }
    }

    /**
     * Same layout as onMemberJoined, with its own evenType value.
     */
    @Override
    public void onMemberLeft(RtmChannelMember rtmChannelMember) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onMemberLeft");
        setJSONObject(ret,"channelId",rtmChannelMember.getChannelId());
        setJSONObject(ret,"userId",rtmChannelMember.getUserId());
        if(channelEventListener != null){
            channelEventListener.success(ret,false);
        }
    }

    /**
     * Needs createChannel first, and only mRtmChannel is checked. The reply waits for the SDK's
     * join callback.
     */
    public void jsmethod_joinChannel(final UZModuleContext moduleContext){
        if(mRtmChannel == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createChannel is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmChannel.join(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Leaving keeps the channel object in mRtmChannel, so joinChannel can run again on it.
     * unChannelInitialize is what releases it.
     */
    public void jsmethod_leaveChannel(final UZModuleContext moduleContext){
        if(mRtmChannel == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createChannel is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmChannel.leave(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Synchronous variant that returns a ModuleResult directly. On failure, code and msg sit in
     * the same object as status instead of in a separate error object.
     */
    public ModuleResult jsmethod_getChannelId_sync(UZModuleContext moduleContext){
        ModuleResult result;
        if(mRtmChannel == null){
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(ret,"code",-1);
            setJSONObject(ret,"msg","createChannel is no runing");
            result = new ModuleResult(ret);
        }else {
            // Read from the channel object, so it is the id given to the last successful
            // createChannel.
            String channelId = mRtmChannel.getId();
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            setJSONObject(ret,"channelId",channelId);
            result = new ModuleResult(ret);
        }
        return result;

    }

    /**
     * Checks the client before the channel because the message is created by mRtmClient while the
     * send goes through mRtmChannel.
     */
    public void jsmethod_sendChannelMessage(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        if(mRtmChannel == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createChannel is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        // There is no peer id here. The options are built as in sendMessageToPeer, with both flags
        // defaulting to false.
        String message = moduleContext.optString("message");
        boolean enableOffline = moduleContext.optBoolean("enableOffline",false);
        boolean enableHistorical = moduleContext.optBoolean("enableHistorical",false);
        if(TextUtils.isEmpty(message)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","message is null");
            moduleContext.error(ret,err,true);
            return;
        }
        RtmMessage rtmMessage = mRtmClient.createMessage(message);
        SendMessageOptions options = new SendMessageOptions();
        options.enableOfflineMessaging = enableOffline;
        options.enableHistoricalMessaging = enableHistorical;
        mRtmChannel.sendMessage(rtmMessage, options, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });

    }

    /**
     * Always replies success, with or without a channel. The client, call manager, listener
     * contexts and invitation maps are untouched.
     */
    public void jsmethod_unChannelInitialize(final UZModuleContext moduleContext){
        if(mRtmChannel != null){
            mRtmChannel.release();
            mRtmChannel = null;
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"status",true);
        moduleContext.success(ret,true);
    }

    /**
     * Each member becomes {"userId":..,"channelID":..}, with the same capital-ID key spelling as
     * getChannelMemberCount.
     */
    public void jsmethod_getChannelMembers(final UZModuleContext moduleContext){
        if(mRtmChannel == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createChannel is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                JSONArray data = new JSONArray();
                // A null member list yields an empty "data" array with status true.
                if(rtmChannelMembers != null){
                    for (RtmChannelMember member : rtmChannelMembers){
                        JSONObject temp = new JSONObject();
                        setJSONObject(temp,"userId",member.getUserId());
                        setJSONObject(temp,"channelID",member.getChannelId());
                        data.put(temp);
                    }
                }
                setJSONObject(ret,"data",data);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Calling it again fetches the manager from the current client and registers the listener
     * again. Stored invitations in both maps are kept.
     */
    public void jsmethod_getRtmCallManager(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createChannel is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        // This registers the module as the call event listener. Until it runs, mRtmCallManager is
        // null, every invitation method replies with an error, and no call events reach
        // remoteInvitations or callEventListener. unInitialize and onClean clear the manager
        // together with the client, so after a new createInstance this must be called again.
        mRtmCallManager = mRtmClient.getRtmCallManager();
        mRtmCallManager.setEventListener(this);
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"status",true);
        moduleContext.success(ret,true);
    }

    /**
     * Keeps the calling context for all invitation events without answering it now.
     */
    public void jsmethod_addCallEventListener(UZModuleContext moduleContext){
        callEventListener = moduleContext;
    }

    /**
     * Clears the slot. Invitation map updates in the remote handlers still happen while no
     * listener is set.
     */
    public void jsmethod_removeCallEventListener(UZModuleContext moduleContext){
        callEventListener = null;
    }

    /**
     * Each of the five local invitation events builds the same fields from the LocalInvitation:
     * calleeId, content, channelId, response and state. Accepted and refused add the callback's
     * response string as "message", and failure adds "errorCode".
     */
    @Override
    public void onLocalInvitationReceivedByPeer(LocalInvitation localInvitation) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onLocalInvitationReceivedByPeer");
        // Local invitation events identify the other side by callee id. Remote invitation events
        // use caller id, which is the key remoteInvitations is indexed by.
        setJSONObject(ret,"calleeId",localInvitation.getCalleeId());
        setJSONObject(ret,"content",localInvitation.getContent());
        setJSONObject(ret,"channelId",localInvitation.getChannelId());
        setJSONObject(ret,"response",localInvitation.getResponse());
        setJSONObject(ret,"state",localInvitation.getState());
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * "message" comes from the callback argument, while "response" is read from the invitation
     * object, so both keys are filled from different sources.
     */
    @Override
    public void onLocalInvitationAccepted(LocalInvitation localInvitation, String response) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onLocalInvitationAccepted");
        setJSONObject(ret,"calleeId",localInvitation.getCalleeId());
        setJSONObject(ret,"content",localInvitation.getContent());
        setJSONObject(ret,"channelId",localInvitation.getChannelId());
        setJSONObject(ret,"response",localInvitation.getResponse());
        setJSONObject(ret,"state",localInvitation.getState());
        setJSONObject(ret,"message",response);
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Same layout as onLocalInvitationAccepted, with the refusal text under "message".
     */
    @Override
    public void onLocalInvitationRefused(LocalInvitation localInvitation, String response) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onLocalInvitationRefused");
        setJSONObject(ret,"calleeId",localInvitation.getCalleeId());
        setJSONObject(ret,"content",localInvitation.getContent());
        setJSONObject(ret,"channelId",localInvitation.getChannelId());
        setJSONObject(ret,"response",localInvitation.getResponse());
        setJSONObject(ret,"state",localInvitation.getState());
        setJSONObject(ret,"message",response);
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Reports the cancel of an outgoing invitation. The entry in localInvitations is left in
     * place.
     */
    @Override
    public void onLocalInvitationCanceled(LocalInvitation localInvitation) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onLocalInvitationCanceled");
        setJSONObject(ret,"calleeId",localInvitation.getCalleeId());
        setJSONObject(ret,"content",localInvitation.getContent());
        setJSONObject(ret,"channelId",localInvitation.getChannelId());
        setJSONObject(ret,"response",localInvitation.getResponse());
        setJSONObject(ret,"state",localInvitation.getState());
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * errorCode is passed through unchanged. The map entry is kept here too.
     */
    @Override
    public void onLocalInvitationFailure(LocalInvitation localInvitation, int errorCode) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onLocalInvitationFailure");
        setJSONObject(ret,"calleeId",localInvitation.getCalleeId());
        setJSONObject(ret,"content",localInvitation.getContent());
        setJSONObject(ret,"channelId",localInvitation.getChannelId());
        setJSONObject(ret,"response",localInvitation.getResponse());
        setJSONObject(ret,"state",localInvitation.getState());
        setJSONObject(ret,"errorCode",errorCode);
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Remote events carry the same fields as local ones, except that the other side is identified
     * by callerId. Received and accepted store the invitation in remoteInvitations, and refused,
     * canceled and failure remove it.
     */
    @Override
    public void onRemoteInvitationReceived(RemoteInvitation remoteInvitation) {
        // remoteInvitations is keyed by caller id, so only the latest invitation from each caller
        // is kept. A second invitation from the same caller replaces the first, and accept or
        // refuse then act on the newer one. This put is the only way an entry gets in, so
        // acceptRemoteInvitation and refuseRemoteInvitation can only answer invitations that
        // arrived after getRtmCallManager registered this module as the call listener.
        remoteInvitations.put(remoteInvitation.getCallerId(),remoteInvitation);
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onRemoteInvitationReceived");
        setJSONObject(ret,"callerId",remoteInvitation.getCallerId());
        setJSONObject(ret,"content",remoteInvitation.getContent());
        setJSONObject(ret,"channelId",remoteInvitation.getChannelId());
        setJSONObject(ret,"response",remoteInvitation.getResponse());
        setJSONObject(ret,"state",remoteInvitation.getState());
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Stores the invitation again under its caller id, replacing any entry for that caller with
     * this event's object. The entry therefore stays after acceptance.
     */
    @Override
    public void onRemoteInvitationAccepted(RemoteInvitation remoteInvitation) {
        remoteInvitations.put(remoteInvitation.getCallerId(),remoteInvitation);
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onRemoteInvitationAccepted");
        setJSONObject(ret,"callerId",remoteInvitation.getCallerId());
        setJSONObject(ret,"content",remoteInvitation.getContent());
        setJSONObject(ret,"channelId",remoteInvitation.getChannelId());
        setJSONObject(ret,"response",remoteInvitation.getResponse());
        setJSONObject(ret,"state",remoteInvitation.getState());
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Removes the caller's entry before reporting, so a later accept or refuse for this caller
     * answers with the not-found error. Removal is by caller id alone, so it drops whatever
     * invitation is stored for that caller.
     */
    @Override
    public void onRemoteInvitationRefused(RemoteInvitation remoteInvitation) {
        remoteInvitations.remove(remoteInvitation.getCallerId());
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onRemoteInvitationRefused");
        setJSONObject(ret,"callerId",remoteInvitation.getCallerId());
        setJSONObject(ret,"content",remoteInvitation.getContent());
        setJSONObject(ret,"channelId",remoteInvitation.getChannelId());
        setJSONObject(ret,"response",remoteInvitation.getResponse());
        setJSONObject(ret,"state",remoteInvitation.getState());
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Same removal by caller id as the refused case, then the same event fields.
     */
    @Override
    public void onRemoteInvitationCanceled(RemoteInvitation remoteInvitation) {
        remoteInvitations.remove(remoteInvitation.getCallerId());
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onRemoteInvitationCanceled");
        setJSONObject(ret,"callerId",remoteInvitation.getCallerId());
        setJSONObject(ret,"content",remoteInvitation.getContent());
        setJSONObject(ret,"channelId",remoteInvitation.getChannelId());
        setJSONObject(ret,"response",remoteInvitation.getResponse());
        setJSONObject(ret,"state",remoteInvitation.getState());
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Removes the entry, then adds errorCode to the usual remote event fields.
     */
    @Override
    public void onRemoteInvitationFailure(RemoteInvitation remoteInvitation, int errorCode) {
        remoteInvitations.remove(remoteInvitation.getCallerId());
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"evenType","onRemoteInvitationFailure");
        setJSONObject(ret,"callerId",remoteInvitation.getCallerId());
        setJSONObject(ret,"content",remoteInvitation.getContent());
        setJSONObject(ret,"channelId",remoteInvitation.getChannelId());
        setJSONObject(ret,"response",remoteInvitation.getResponse());
        setJSONObject(ret,"state",remoteInvitation.getState());
        setJSONObject(ret,"errorCode",errorCode);
        if(callEventListener != null){
            callEventListener.success(ret,false);
        }
    }

    /**
     * Needs getRtmCallManager first. Only calleeId is required, and channelId and content are set
     * on the invitation as read, even when empty.
     */
    public void jsmethod_sendLocalInvitation(final UZModuleContext moduleContext){
        if(mRtmCallManager == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","getRtmCallManager is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        String calleeId = moduleContext.optString("calleeId");
        String channelId = moduleContext.optString("channelId");
        String content = moduleContext.optString("content");
        if(TextUtils.isEmpty(calleeId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","calleeId is null");
            moduleContext.error(ret,err,true);
            return;
        }

        // A null invitation from the manager is reported as "create call fail", and nothing is
        // stored.
        LocalInvitation localInvitation = mRtmCallManager.createLocalInvitation(calleeId);
        if(localInvitation == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","create call fail");
            moduleContext.error(ret,err,true);
            return;
        }

        localInvitation.setChannelId(channelId);
        localInvitation.setContent(content);
        // The invitation is stored before the send starts, so cancelLocalInvitation can find it
        // while the send is still pending. The key is the callee id: a second invitation to the
        // same callee replaces the first in the map, and only the newest one can then be canceled.
        // Nothing removes entries from localInvitations. An entry stays after the send fails, the
        // callee answers or the call ends.
        localInvitations.put(calleeId,localInvitation);

        // The reply only reports the SDK send callback. The callee's answer is reported separately
        // by the onLocalInvitation events on callEventListener.
        mRtmCallManager.sendLocalInvitation(localInvitation, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Looks the invitation up by callee id. An unknown callee gets the error msg "create call
     * fail", the same text sendLocalInvitation uses.
     */
    public void jsmethod_cancelLocalInvitation(final UZModuleContext moduleContext){
        if(mRtmCallManager == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","getRtmCallManager is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        String calleeId = moduleContext.optString("calleeId");
        if(TextUtils.isEmpty(calleeId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","calleeId is null");
            moduleContext.error(ret,err,true);
            return;
        }

        LocalInvitation localInvitation = localInvitations.get(calleeId);
        if(localInvitation == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","create call fail");
            moduleContext.error(ret,err,true);
            return;
        }

        // The entry stays in localInvitations after canceling. A second cancel for the same
        // callee reaches the SDK again with the same invitation object.
        mRtmCallManager.cancelLocalInvitation(localInvitation, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * The script passes the caller id it saw in an onRemoteInvitationReceived event, and the SDK
     * object comes from remoteInvitations. A missing entry gives the error msg "calleeId is no
     * find".
     */
    public void jsmethod_acceptRemoteInvitation(final UZModuleContext moduleContext){
        if(mRtmCallManager == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","getRtmCallManager is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        String callerId = moduleContext.optString("callerId");
        if(TextUtils.isEmpty(callerId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","callerId is null");
            moduleContext.error(ret,err,true);
            return;
        }

        RemoteInvitation remoteInvitation = remoteInvitations.get(callerId);
        if(remoteInvitation == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","calleeId is no find");
            moduleContext.error(ret,err,true);
            return;
        }

        // The entry is not removed here. onRemoteInvitationAccepted puts it back under the same
        // key.
        mRtmCallManager.acceptRemoteInvitation(remoteInvitation, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Same lookup and not-found reply as acceptRemoteInvitation. The entry is removed only when
     * onRemoteInvitationRefused fires, not by this call's callback.
     */
    public void jsmethod_refuseRemoteInvitation(final UZModuleContext moduleContext){
        if(mRtmCallManager == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","getRtmCallManager is no runing");
            moduleContext.error(ret,err,true);
            return;
        }

        String callerId = moduleContext.optString("callerId");
        if(TextUtils.isEmpty(callerId)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","callerId is null");
            moduleContext.error(ret,err,true);
            return;
        }

        RemoteInvitation remoteInvitation = remoteInvitations.get(callerId);
        if(remoteInvitation == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","calleeId is no find");
            moduleContext.error(ret,err,true);
            return;
        }

        mRtmCallManager.refuseRemoteInvitation(remoteInvitation, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * Passes a new token to the existing client. Unlike login, an empty token is rejected before
     * the SDK is called.
     */
    public void jsmethod_renewToken(final UZModuleContext moduleContext){
        if(mRtmClient == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","createInstance is no runing");
            moduleContext.error(ret,err,true);
            return;
        }
        String token = moduleContext.optString("token");
        if(TextUtils.isEmpty(token)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"code",-1);
            setJSONObject(err,"msg","token is null");
            moduleContext.error(ret,err,true);
            return;
        }
        mRtmClient.renewToken(token, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret,"status",true);
                moduleContext.success(ret,true);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"code",errorInfo.getErrorCode());
                setJSONObject(err,"msg",errorInfo.getErrorDescription());
                moduleContext.error(ret,err,true);
            }
        });
    }

    /**
     * A static SDK call with no guard, so it works before createInstance and always returns status
     * true.
     */
    public ModuleResult jsmethod_getSdkVersion_sync(UZModuleContext moduleContext){
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"status",true);
        setJSONObject(ret,"sdkVersion",RtmClient.getSdkVersion());
        return new ModuleResult(ret);
    }

    /**
     * Every reply and event goes through this helper. Empty or null keys are skipped, which
     * matters where keys come from outside, such as peer ids or attribute keys. A JSONException,
     * such as one from a non-finite double, is printed and swallowed, so that field is left out
     * while the rest is sent. A null value removes the key in Android's JSONObject.put, so null
     * fields just do not appear.
     */
    private void setJSONObject(JSONObject data,String key,Object value){
        try {
            if (!TextUtils.isEmpty(key)){
                data.put(key,value);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
