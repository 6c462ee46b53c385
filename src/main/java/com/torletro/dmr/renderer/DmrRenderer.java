/*
 * Starts, stops and restarts a media renderer service for JavaScript callers, and passes playback
 * properties to one static DmrEngine. startDMR records in NetUtil whether the Wi-Fi hotspot is on,
 * then hands a StartDmrTask to a static thread pool. That task builds the engine, SSDP advertiser
 * and HTTP server while holding the static lock, and reports back through jsBridge.AddJSFunction.
 * stopDMR takes the same lock, tears those objects down and reports "DMR Stop". The constructor
 * registers a NetworkStateReceiver that stops and resumes the service as Wi-Fi drops and returns.
 * uninit also unregisters that receiver, shuts down the pool and cancels the retry timer, without
 * taking the lock.
 */
package com.torletro.dmr.renderer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.jsbridge.JsBridge;
import com.torletro.dms.json.ResultJson;
import com.torletro.dms.json.JsonException;
import com.torletro.dms.spark.core.ssdp.DmsAdvertiser;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;
import com.torletro.dms.spark.util.ServiceLock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DmrRenderer implements JavaScriptBridge {
    /**
     * Shared by every renderer instance; null means no service is running, so the property setters
     * do nothing and the getters return null.
     */
    static DmrEngine engine = null;
    /**
     * Static and reused when the pool is rebuilt. It holds at most 3 waiting tasks once all 5 pool
     * threads are busy; any task beyond that is rejected, and startDMR handles the rejection.
     */
    private static ArrayBlockingQueue taskQueue = new ArrayBlockingQueue<Runnable>(3);
    /**
     * Created on demand by startDMR and set back to null by uninit, so the next start builds a
     * fresh pool.
     */
    private static ThreadPoolExecutor threadPool = null;
    /**
     * Makes StartDmrTask.run and stopDMR exclusive, so a stop never tears objects down while a
     * start is building them.
     */
    static ServiceLock lock = new ServiceLock();
    private String callbackFunction;
    private Activity activity;
    String dmrName;
    JsBridge jsBridge;
    private BroadcastReceiver networkReceiver;
    HttpServer httpServer;
    /**
     * Holds one of the literals "Stopped", "Starting" or "Started", written by this class and by
     * StartDmrTask.
     */
    String state;
    /**
     * Set by NetworkStateReceiver when a Wi-Fi loss stopped the service; while it is set, a later
     * reconnect starts the service again.
     */
    boolean suspended;
    DmsAdvertiser ssdpDevice;
    /**
     * StartDmrTask uses this timer to schedule a delayed retry when the HTTP server is not up yet.
     */
    Timer retryTimer;

    /**
     * 建立 DMR 並註冊 Wi-Fi 連線狀態變化的監聽
     */
    public DmrRenderer(JsBridge bridge) {
        state = "Stopped";
        jsBridge = null;
        httpServer = null;
        ssdpDevice = null;
        retryTimer = null;
        activity = null;
        dmrName = null;
        callbackFunction = null;
        networkReceiver = null;
        suspended = false;
        // These assignments replace the nulls just set; the activity comes from the bridge and
        // must not be null for the registration below.
        jsBridge = bridge;
        activity = jsBridge.getActivity();
        // Default callback, used by restartDMR until startDMR stores the caller's callback.
        callbackFunction = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new NetworkStateReceiver(this);
        // Registered on the application context; only uninit unregisters it, so a renderer that is
        // never uninitialised keeps receiving network broadcasts.
        activity.getApplicationContext().registerReceiver(networkReceiver, intentfilter);
    }

    /**
     * 關閉內部掌控的所有 threads 和工作
     */
    public final void uninit() {
        Logger.log("UPnPMediaRenderer", "[uninit] enter!");
        if ((activity != null)
                && (networkReceiver != null)) {
            activity.getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (threadPool != null) {
            // Interrupts running start tasks and drops queued ones before the server and engine
            // are torn down below.
            threadPool.shutdownNow();
            try {
                // With a timeout of Long.MAX_VALUE seconds each wait is practically unbounded, so
                // the loop body logs only if a wait returns early without terminating.
                for (; !threadPool.awaitTermination(0x7fffffffffffffffL, TimeUnit.SECONDS); ) {
                    Logger.log("UPnPMediaRenderer", "[uninit] m_threadPool still has threads!");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            threadPool = null;
        }
        if (httpServer != null) {
            try {
                httpServer.stop();
            } catch (IOException exception) {
                Logger.log("UPnPMediaRenderer", "[uninit] httpServer stop exception! " + exception.getMessage());
                exception.printStackTrace();
            }
            httpServer = null;
        }
        if (DmrRenderer.engine != null) {
            DmrEngine.release();
            DmrRenderer.engine = null;
        }
        if (ssdpDevice != null) {
            ssdpDevice.stop();
            ssdpDevice = null;
        }
        state = "Stopped";

        // Cancelling the timer discards any retry still pending, and purge removes the cancelled
        // tasks from its queue.
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        }
        Logger.log("UPnPMediaRenderer", "[uninit] exit!");
    }

    /**
     * The host releases its page bridges when it is destroyed.
     */
    @Override
    public final void release() {
        uninit();
    }

    /**
     * Finds WifiManager.isWifiApEnabled by reflection at run time; any reflective failure is
     * printed and the method returns false.
     */
    private boolean isWifiApEnabled() {
        boolean returnValue = false;
        WifiManager wmgr = (WifiManager) jsBridge.getActivity().getSystemService(Context.WIFI_SERVICE);
        Method method = null;
        try {
            method = wmgr.getClass().getMethod("isWifiApEnabled");
            if (method != null) {
                returnValue = (Boolean) method.invoke(wmgr);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * 以給定的 DMR 名稱啟動 DMR 服務
     *
     * @param dmrName DMR 裝置名稱
     * @param callbackFunction to keep </br>
     *                         the JavaScript function to callback when DMR is started
     */
    public final void startDMR(String dmrName, String callbackFunction) {
        // This sets a static flag that NetUtil reads. It must happen before the start task
        // runs.
        if (isWifiApEnabled()) {
            NetUtil.wifiApEnabled = true;
        } else {
            NetUtil.wifiApEnabled = false;
        }
        // The state is set before the task is queued, so getDMRState reports "Starting" at once
        // even though the work runs later on a pool thread.
        state = "Starting";
        // Builds a new pool when none exists, or when uninit shut the old one down.
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = new ThreadPoolExecutor(5, 5, 2, TimeUnit.SECONDS, taskQueue);
        }
        if (retryTimer == null)
            retryTimer = new Timer("UPnPRenderer Timer");
        try {
            // The name and callback are stored only after the pool accepts the task; restartDMR
            // and NetworkStateReceiver later reuse the stored values.
            threadPool.execute(new StartDmrTask(this, dmrName, callbackFunction));
            this.dmrName = dmrName;
            this.callbackFunction = callbackFunction;
        } catch (RejectedExecutionException e) {
            Logger.log("UPnPMediaRenderer", "[startDMR] startDMR Exception");
            ResultJson resultJs = new ResultJson();
            try {
                resultJs.put("Status", "Fail");
                resultJs.put("Reason", "startDMR Exception");
                state = "Stopped";
            } catch (JsonException exception) {
                exception.printStackTrace();
            }
            String[] result = {"DMR Start", resultJs.toString()};
            jsBridge.AddJSFunction(callbackFunction, result);
        }
    }

    /**
     * 停止內部所有 UPnP 服務和 thread
     */
    public final void stopDMR() {
        // Blocks until any running StartDmrTask has released the lock.
        lock.lock();
        Logger.log("UPnPMediaRenderer", "[stopDMR] enter!");
        if (httpServer != null) {
            try {
                httpServer.stop();
                // Cleared only after a successful stop; if stop throws, the server reference is
                // kept.
                httpServer = null;
            } catch (IOException exception) {
                Logger.log("UPnPMediaRenderer", "[stopDMR] stopDMR exception! " + exception.getMessage());
                exception.printStackTrace();
            }
        }
        if (DmrRenderer.engine != null) {
            // The engine is released and cleared, so the next StartDmrTask builds a new engine,
            // advertiser and server.
            DmrEngine.release();
            DmrRenderer.engine = null;
        }
        if (ssdpDevice != null) {
            ssdpDevice.stop();
            ssdpDevice = null;
        }
        state = "Stopped";
        Logger.log("UPnPMediaRenderer", "[stopDMR] Success");
        ResultJson resultJs = new ResultJson();
        try {
            resultJs.put("Status", "Success");
        } catch (JsonException exception) {
            ;
        }
        String[] result = {"DMR Stop", resultJs.toString()};
        // The stop result always goes to the fixed UI callback, whatever callback startDMR stored.
        jsBridge.AddJSFunction("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", result);
        lock.unlock();
        Logger.log("UPnPMediaRenderer", "[stopDMR] end!");
    }

    /**
     * 設定DMR是否允許外部端控制
     *
     * @param isAllowed </br>
     *                  是否允許外部端控制 DMR
     */
    public final void allowRequest(Boolean isAllowed) {
        if (engine != null) {
            // Permission is only applied to a running engine; calls made before start are lost.
            engine.setRequestAllowed(isAllowed);
        }
    }

    /**
     * 更改此DMR行動裝置在網路上呈現的名稱
     *
     * @param dmrName : 新的 DMR 裝置名稱
     */
    public final void modifyDMRName(String dmrName) {
        if (DmrRenderer.engine != null) {
            // The new name is applied only while an engine exists, and dmrName is updated only
            // then; otherwise the call is ignored.
            DmrEngine.setDeviceName(dmrName);
            this.dmrName = dmrName;
        }
    }

    /**
     * 重新Render DMR裝置，使內部物件重新更新
     *
     * @param name </br>
     *             the DMR name or description
     */
    public final void restartDMR(String name) {
        // The stop finishes and reports "DMR Stop" on this thread, and the start then runs on the
        // pool with the stored callback.
        stopDMR();
        startDMR(name, callbackFunction);
    }

    /**
     * 回傳DMR內部目前的狀態
     *
     * @return str </br>
     * 回傳DMR的狀態，為"Starting", "Started"或"Stopped"
     */
    public final String getDMRState() {
        return state;
    }

    /* #region property map to underlying DMR Engine */
    public final void setPlayState(String playState) {
        // Each setter in this region passes its value to the static DmrEngine only while an engine
        // exists; otherwise the value is dropped.
        if (DmrRenderer.engine != null) {
            DmrEngine.setPlayState(playState);
        }
    }

    public final void setPlayStatus(String playStatus) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setPlayStatus(playStatus);
        }
    }

    public final void setPlayStatusDetail(String detailStatus) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setPlayStatusDetail(detailStatus);
        }
    }

    public final void setPlayMode(String playMode) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setPlayMode(playMode);
        }
    }

    public final void setPlaySpeed(Integer speed) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setPlaySpeed(speed);
        }
    }

    public final void setDuration(Integer duration) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setDuration(duration);
        }
    }

    public final void setPosition(Integer position) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setPosition(position);
        }
    }

    public final void setVolume(Integer volume) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setVolume(volume);
        }
    }

    public final void setMute(Boolean isMute) {
        if (DmrRenderer.engine != null) {
            DmrEngine.setMute(isMute);
        }
    }

    public final String getPlayState(String url) {
        // Each getter in this region returns null while no engine exists, so callers cannot tell a
        // stopped service from an unset property.
        if (DmrRenderer.engine != null) {
            return DmrEngine.getPlayState();
        }
        return null;
    }

    public final String getPlayStatus(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getPlayStatus();
        }
        return null;
    }

    public final String getPlayStatusDetail(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getPlayStatusDetail();
        }
        return null;
    }

    public final String getPlayMode(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getPlayMode();
        }
        return null;
    }

    public final Integer getPlaySpeed(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getPlaySpeed();
        }
        return null;
    }

    public final Integer getDuration(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getDuration();
        }
        return null;
    }

    public final Integer getPosition(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getPosition();
        }
        return null;
    }

    public final Integer getVolume(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getVolume();
        }
        return null;
    }

    public final Boolean getMute(String url) {
        if (DmrRenderer.engine != null) {
            return DmrEngine.getMute();
        }
        return null;
    }
    /* #endregion */
}
