/*
 * Connects web pages in a WebView to native login, payment and privacy code. Page scripts call
 * this class's @JavascriptInterface methods, and postMessage routes each JSON message by its
 * "channel" field to AliyunPnvsManager, AlipayManager or PrivacyPrefs. Results go back by
 * evaluating window.__cwyp*Resolve(id, payload) in the WebView, keyed by the id the page sent, so
 * a message without an id gets no reply. Every handler switches to the UI thread before touching
 * the activity or the WebView. BOOTSTRAP_JS is the page-side half: it creates those ids and the
 * pending promise maps, and adds splash, alert and safe-area patches.
 */
package com.melredor.app001

import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * The WebView is fetched through webViewProvider on each reply rather than held, so a reply finds
 * whatever WebView is current at that moment, or none.
 */
class JsBridge(
    private val activity: MainActivity,
    private val webViewProvider: () -> WebView?,
) {
    @JavascriptInterface
    fun notifyH5Ready() {
        activity.runOnUiThread { activity.hideSplash() }
    }

    @JavascriptInterface
    fun openPrivacySettings() {
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, PrivacySettingsActivity::class.java))
        }
    }

    /**
     * Handles the "privacy" channel. "getPersonalize" answers with {personalize:true|false} from
     * PrivacyPrefs, and any other action is ignored.
     */
    private fun handlePrivacy(body: JSONObject) {
        when (body.optString("action")) {
            "openSettings" -> openPrivacySettings()
            "getPersonalize" -> {
                val id = body.optString("id")
                val personalize = PrivacyPrefs.isPersonalizeEnabled(activity)
                // Without an id the page cannot match the answer to a request, so nothing is sent.
                if (id.isNotEmpty()) {
                    // JSONObject.quote turns the id into an escaped, double-quoted JS string
                    // literal, so quotes in the id cannot break the script. The leading && check
                    // skips the call when the page has not defined the resolver.
                    val js = "window.__cwypPrivacyResolve&&window.__cwypPrivacyResolve(${JSONObject.quote(id)},{personalize:$personalize});"
                    evaluateJs(js)
                }
            }
        }
    }

    /**
     * Single entry point for channel-based messages. Example:
     * {"channel":"alipay","id":"alipay_1_ab","action":"pay","orderInfo":"..."} goes to
     * handleAlipay.
     */
    @JavascriptInterface
    fun postMessage(json: String) {
        activity.runOnUiThread {
            // Malformed JSON or a failing handler is swallowed here. No reply is sent, so the
            // page's pending entry for that id stays unsettled.
            try {
                val body = JSONObject(json)
                // An unknown or missing channel matches no branch and is dropped silently.
                when (body.optString("channel")) {
                    "pnvs" -> handlePnvs(body)
                    "alipayAuth" -> handleAlipayAuth(body)
                    "alipay" -> handleAlipay(body)
                    "privacy" -> handlePrivacy(body)
                    "resetAuth" -> {
                        // Clears state in both managers, the same two resets the auth handlers
                        // perform before starting a new flow.
                        AliyunPnvsManager.resetAuthState()
                        AlipayManager.resetPending()
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Runs the two number-auth actions. A missing "action" defaults to "getToken", and any other
     * action value returns without a reply.
     */
    private fun handlePnvs(body: JSONObject) {
        val id = body.optString("id")
        val action = body.optString("action", "getToken")
        // Returns before any manager call, so a request without an id starts nothing.
        if (id.isEmpty()) return

        if (action == "prefetchMask") {
            AlipayManager.resetPending()
            // The callback may run on another thread, hence the runOnUiThread hop before
            // evaluateJs. A null payload is passed on as an empty string.
            AliyunPnvsManager.prefetchMaskedPhone(activity) { payload ->
                activity.runOnUiThread {
                    val js = "window.__cwypPnvsResolve(${JSONObject.quote(id)}, ${AliyunPnvsManager.replyJson(id, null, payload ?: "")});"
                    evaluateJs(js)
                }
            }
            return
        }

        if (action != "getToken") return
        AlipayManager.resetPending()
        // The Result is folded into one reply. A token becomes the success reply, and a failure
        // passes err.message, which may be null, as the message argument.
        AliyunPnvsManager.getLoginToken(activity) { result ->
            activity.runOnUiThread {
                val json = result.fold(
                    onSuccess = { token -> AliyunPnvsManager.replyJson(id, token) },
                    onFailure = { err ->
                        AliyunPnvsManager.replyJson(id, null, null, err.message)
                    },
                )
                // The reply JSON text is inserted as a JS object literal. __cwypPnvsResolve
                // resolves the promise when the reply has accessToken or a maskedMobile key, and
                // otherwise rejects.
                evaluateJs("window.__cwypPnvsResolve(${JSONObject.quote(id)}, $json);")
            }
        }
    }

    /**
     * Handles the "alipay" pay action and always replies through __cwypAlipayResolve with a JSON
     * object, on success or failure.
     */
    private fun handleAlipay(body: JSONObject) {
        val id = body.optString("id")
        if (id.isEmpty()) return
        if (body.optString("action") != "pay") return

        // A missing orderInfo becomes "" and is passed to AlipayManager.pay unchanged.
        val orderInfo = body.optString("orderInfo")
        AlipayManager.pay(activity, orderInfo) { result ->
            activity.runOnUiThread {
                val reply =
                    result.fold(
                        onSuccess = { map ->
                            JSONObject().apply {
                                // All entries from the result map are copied first. The two checks
                                // below then add lowercase aliases only when the lowercase key is
                                // absent.
                                map.forEach { (k, v) -> put(k, v) }
                                // Example: {ResultStatus:"9000", msg:"ok"} gains resultStatus
                                // "9000" and memo "ok". __cwypAlipayResolve then sees status 9000
                                // and resolves the promise.
                                if (!has("resultStatus") && has("ResultStatus")) {
                                    put("resultStatus", optString("ResultStatus"))
                                }
                                if (!has("memo") && has("msg")) {
                                    put("memo", optString("msg"))
                                }
                            }.toString()
                        },
                        onFailure = { err ->
                            JSONObject()
                                .put("resultStatus", "4000")
                                .put("memo", err.message ?: "支付宝支付失败")
                                .put("msg", err.message ?: "支付宝支付失败")
                                .toString()
                        },
                    )
                val js = "window.__cwypAlipayResolve(${JSONObject.quote(id)}, $reply);"
                evaluateJs(js)
            }
        }
    }

    /**
     * Handles the "alipayAuth" channel, and only the "auth" action.
     */
    private fun handleAlipayAuth(body: JSONObject) {
        val id = body.optString("id")
        if (id.isEmpty()) return
        if (body.optString("action") != "auth") return

        val authInfo = body.optString("authInfo")
        // Accepts h5AuthUrl or h5_auth_url, with the camelCase key taking priority. If both are
        // missing the value is "".
        val h5AuthUrl = body.optString("h5AuthUrl", body.optString("h5_auth_url", ""))
        // Defaults to false. The __cwypAlipayAuth helper in BOOTSTRAP_JS never sends this key, so
        // it is true only when a page posts it directly.
        val forceWebAuth = body.optBoolean("forceWebAuth", false)
        // Both managers are reset before auth starts, the same pair of calls as the "resetAuth"
        // channel.
        AliyunPnvsManager.resetAuthState()
        AlipayManager.resetPending()
        AlipayManager.auth(activity, authInfo, h5AuthUrl, forceWebAuth) { result ->
            activity.runOnUiThread {
                val reply =
                    result.fold(
                        onSuccess = { map ->
                            JSONObject().apply {
                                // On success the map is forwarded as is. The page resolver
                                // resolves only when it contains auth_code and rejects with the
                                // whole payload otherwise.
                                map.forEach { (k, v) -> put(k, v) }
                            }.toString()
                        },
                        onFailure = { err ->
                            JSONObject()
                                .put("result", "FAILED")
                                .put("msg", err.message ?: "支付宝授权失败")
                                .toString()
                        },
                    )
                // The failure object {result:"FAILED", msg} has no auth_code, so the page side
                // always rejects it.
                val js = "window.__cwypAlipayAuthResolve(${JSONObject.quote(id)}, $reply);"
                evaluateJs(js)
            }
        }
    }

    /**
     * evaluateJavascript must run on the UI thread. Every caller here is already inside
     * runOnUiThread. If the provider returns null, the script is dropped and the page's promise
     * stays pending.
     */
    private fun evaluateJs(script: String) {
        webViewProvider()?.evaluateJavascript(script, null)
    }

    /**
     * Each page helper builds an id (prefix, Date.now(), six random base-36 characters), stores
     * {resolve, reject} under it in a pending map, and posts a message to CwypAndroidBridge. Each
     * resolver deletes the entry and ignores unknown or repeated ids. A payment counts as success
     * when resultStatus is 9000, when result text matches success=true or code 10000, or when the
     * parsed alipay_trade_app_pay_response.code is 10000. The patch function runs at once, on
     * DOMContentLoaded and 50 ms after load. It wraps uni.getSystemInfoSync only once, marked by
     * __safePatched.
     */
    companion object {
        // Injected into pages: pay-alert guard, safe-area patches and the promise helpers for the native bridge.
        const val BOOTSTRAP_JS = """
(function(){
  try {
    window.__cwypClientType='android';
    window.__cwypInstallPayAlertGuard=window.__cwypInstallPayAlertGuard||function(){
      if(window.__cwypPayAlertGuardInstalled)return;
      window.__cwypPayAlertGuardInstalled=true;
      var rawAlert=window.alert;
      window.alert=function(msg){
        var text=msg==null?'':String(msg);
        if(/ResultStatus|resultStatus|alipay_trade_app_pay_response|safepay/i.test(text))return;
        if(rawAlert)rawAlert.call(window,text);
      };
    };
    window.__cwypInstallPayAlertGuard();
    window.__cwypHideSplash=function(){var el=document.getElementById('cwyp-splash');if(!el)return;try{el.parentNode&&el.parentNode.removeChild(el)}catch(e){el.style.display='none'}};
    window.__cwypNotifyNativeReady=window.__cwypNotifyNativeReady||function(){try{if(window.CwypAndroidBridge&&window.CwypAndroidBridge.notifyH5Ready){window.CwypAndroidBridge.notifyH5Ready();}}catch(e){}};
    var m=document.querySelector('meta[name=viewport]');
    if(m&&m.content.indexOf('viewport-fit')<0){m.content+=', viewport-fit=cover';}
    function readTop(){
      var d=document.createElement('div');
      d.style.cssText='position:fixed;top:0;left:0;width:0;height:constant(safe-area-inset-top);height:env(safe-area-inset-top);pointer-events:none;';
      document.documentElement.appendChild(d);
      var t=d.offsetHeight||0;
      document.documentElement.removeChild(d);
      return t;
    }
    function injectCss(){
      if(document.getElementById('cwyp-safe-area-css'))return;
      var s=document.createElement('style');
      s.id='cwyp-safe-area-css';
      s.textContent='.leftTaskIcon,.topBarLeftIcon{top:env(safe-area-inset-top,0)!important;}.sh-page-bar.box .back,.sh-page-bar.exchange .back{position:fixed!important;z-index:100!important;top:calc(env(safe-area-inset-top,0) + 5px)!important;}.topBarWrap{top:env(safe-area-inset-top,0)!important;}.checkin-page .banner-mask,.checkin-page .nav-bar,.page-nav,.rule-hero{padding-top:env(safe-area-inset-top,0)!important;box-sizing:border-box;}.sh-page.search #header.fixed,.sh-page.product-detail #header.fixed{padding-top:env(safe-area-inset-top,0)!important;box-sizing:border-box;}.box-page .notice-wrap,.box-page .box-roll-notice{z-index:5!important;}.box-page .box-rule-btn{z-index:100!important;pointer-events:auto!important;top:calc(env(safe-area-inset-top,0) + 20px)!important;}.page .hero .safe,.cabinet-page .safe{height:env(safe-area-inset-top,0)!important;min-height:env(safe-area-inset-top,0)!important;}.page .hero .nav-back,.cabinet-page .cabinet-top .back{z-index:120!important;pointer-events:auto!important;}';
      document.documentElement.appendChild(s);
    }
    function patch(){
      var top=readTop();
      if(top>0){
        document.documentElement.style.setProperty('--status-bar-height',top+'px');
        document.documentElement.style.setProperty('--safe-area-inset-top',top+'px');
      }
      injectCss();
      if(typeof uni!=='undefined'&&uni.getSystemInfoSync&&!uni.getSystemInfoSync.__safePatched){
        var orig=uni.getSystemInfoSync.bind(uni);
        uni.getSystemInfoSync=function(){
          var info=orig();
          var t=info.statusBarHeight||0;
          if(!t&&info.safeAreaInsets&&info.safeAreaInsets.top)t=info.safeAreaInsets.top;
          if(!t&&top)t=top;
          if(t)info.statusBarHeight=t;
          if(!info.safeAreaInsets)info.safeAreaInsets={top:t,bottom:0,left:0,right:0};
          else if(t)info.safeAreaInsets.top=t;
          return info;
        };
        uni.getSystemInfoSync.__safePatched=true;
      }
    }
    patch();
    document.addEventListener('DOMContentLoaded',patch);
    window.addEventListener('load',function(){setTimeout(patch,50);});

    window.__cwypPnvsPending=window.__cwypPnvsPending||{};
    window.__cwypPnvsResolve=function(id,payload){
      var p=window.__cwypPnvsPending[id];
      if(!p)return;
      delete window.__cwypPnvsPending[id];
      if(payload&&payload.maskedMobile){window.__cwypMaskedMobile=payload.maskedMobile;}
      if(payload&&payload.accessToken){p.resolve(payload);return;}
      if(payload&&Object.prototype.hasOwnProperty.call(payload,'maskedMobile')){p.resolve(payload);return;}
      p.reject(payload||{msg:'本机号码认证失败'});
    };
    window.__cwypPrefetchPnvsMask=function(){
      return new Promise(function(resolve,reject){
        if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
          reject({msg:'native bridge unavailable'});
          return;
        }
        var id='pnvs_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
        window.__cwypPnvsPending[id]={resolve:resolve,reject:reject};
        window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'pnvs',id:id,action:'prefetchMask'}));
      });
    };
    window.__cwypGetPnvsToken=function(opts){
      return new Promise(function(resolve,reject){
        if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
          reject({msg:'native bridge unavailable'});
          return;
        }
        var id='pnvs_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
        window.__cwypPnvsPending[id]={resolve:resolve,reject:reject};
        window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'pnvs',id:id,action:'getToken'}));
      });
    };

    window.__cwypAlipayPending=window.__cwypAlipayPending||{};
    window.__cwypAlipayResolve=function(id,payload){
      var p=window.__cwypAlipayPending[id];
      if(!p)return;
      delete window.__cwypAlipayPending[id];
      payload=payload||{};
      var status=String(payload.resultStatus||payload.ResultStatus||'').trim();
      if(status==='9000'){payload.resultStatus='9000';p.resolve(payload);return;}
      var result=String(payload.result||'');
      if(/success[\"']?\s*[:=]\s*[\"']?true/i.test(result)||/[\"']?code[\"']?\s*[:=]\s*[\"']?10000/i.test(result)){
        payload.resultStatus='9000';p.resolve(payload);return;
      }
      try{
        var inner=JSON.parse(result);
        var trade=inner&&inner.alipay_trade_app_pay_response;
        if(trade&&String(trade.code)==='10000'){payload.resultStatus='9000';p.resolve(payload);return;}
      }catch(e){}
      p.reject({msg:payload.msg||payload.memo||'支付宝支付失败',resultStatus:status||payload.resultStatus||''});
    };
        window.__cwypAlipayPay=function(orderInfo){
          return new Promise(function(resolve,reject){
            if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
              reject({msg:'alipay bridge unavailable'});
              return;
            }
            var id='alipay_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
            window.__cwypAlipayPending[id]={resolve:resolve,reject:reject};
            window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'alipay',id:id,action:'pay',orderInfo:orderInfo||''}));
          });
        };

        window.__cwypAlipayAuthPending=window.__cwypAlipayAuthPending||{};
        window.__cwypAlipayAuthResolve=function(id,payload){
          var p=window.__cwypAlipayAuthPending[id];
          if(!p)return;
          delete window.__cwypAlipayAuthPending[id];
          if(payload&&payload.auth_code){p.resolve(payload);return;}
          p.reject(payload||{msg:'支付宝授权失败'});
        };
        window.__cwypAlipayAuth=function(authInfo,h5AuthUrl){
          return new Promise(function(resolve,reject){
            if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
              reject({msg:'alipay auth bridge unavailable'});
              return;
            }
            var id='alipayauth_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
            window.__cwypAlipayAuthPending[id]={resolve:resolve,reject:reject};
            window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'alipayAuth',id:id,action:'auth',authInfo:authInfo||'',h5AuthUrl:h5AuthUrl||''}));
          });
        };
    window.__cwypResetNativeAuth=function(){
      try{
        if(window.CwypAndroidBridge&&window.CwypAndroidBridge.postMessage){
          window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'resetAuth',action:'reset'}));
        }
      }catch(e){}
    };
    window.__cwypOpenPrivacySettings=function(){
      try{
        if(window.CwypAndroidBridge&&window.CwypAndroidBridge.openPrivacySettings){
          window.CwypAndroidBridge.openPrivacySettings();
          return;
        }
        if(window.CwypAndroidBridge&&window.CwypAndroidBridge.postMessage){
          window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'privacy',action:'openSettings'}));
        }
      }catch(e){}
    };
  }catch(e){}
})();
"""
    }
}
