/*
 * Foreground service that starts registration: each start intent is turned into a registration
 * type and posted to MainHandler as message 2041, and the shared notification is then shown with
 * startForeground. The shared globals are set up before the handler is used. A logoff.ini file in
 * the log folder turns the service off: onCreate removes the foreground notification and onStart
 * does nothing.
 */
package com.talradex.assist;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.talradex.util.CommonUtil;
import com.talradex.view.Loading;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

import java.io.File;

/**<pre>
 * 설명     : MainHandler만 핸들링하는 서비스 클래스
 * </pre>
 */
public class MainService extends Service {

     @Override
     public void onCreate() {
          super.onCreate();
          
        //로그 창구 오픈 유무 파일이 존재한다면 서비스등록된 notification 모두 제거
          if(new File(FixValue.LOG_PATH + "logoff.ini").exists()) {
               // Passing true also removes the notification that was shown with startForeground.
               this.stopForeground(true);
          }
     }

     @Override
     public void onStart(Intent intent, int startId) {
          super.onStart(intent, startId);
          
          try {
               //로그 창구 오픈 유무 파일이 존재한다면 service기동 취소
               if(new File(FixValue.LOG_PATH + "logoff.ini").exists()) {
                    return;
               }
               
               String intentAction = "";
               if(intent!=null && intent.getAction()!=null) {
                    intentAction = intent.getAction();
               }
               CommonUtil.printLog("INFO", "[MainService] onStart!! action[" + intentAction + "] startId[" + startId + "]");
               
               
               if(DataWarehouse.mainCtx==null) {
                    // mainCtx must be set before MainHandler is built, because its constructor
                    // reads it.
                    DataWarehouse.mainCtx = this;
               }
               if(DataWarehouse.mainHandler==null) {
                    DataWarehouse.mainHandler = new MainHandler();
               }
               // Runs on every start command, not only the first one.
               DataWarehouse.initialize();
               
               // Unknown or empty actions use 2042, the only type registerAccount throttles.
               // Connectivity changes and forced requests share 2045.
               int regiType = 2042;
               if(intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    regiType = 2045;
               } else if(intentAction.equals(FixValue.IFILTER_REGISTER_TIMER)) {
                    regiType = 2043;
               } else if(intentAction.equals(FixValue.IFILTER_REGISTER_RESET)) {
                    regiType = 2044;
               } else if(intentAction.equals(FixValue.IFILTER_REGISTER_FORCE)) {
                    regiType = 2045;
               }
              
               // The message is queued, so registerAccount runs after onStart returns, on the
               // thread that created the handler.
               DataWarehouse.mainHandler.obtainMessage(2041, regiType, 0).sendToTarget();

               //foreground 서비스로 띄워주자.
               startForeground(FixValue.LOADING_LAYOUT, DataWarehouse.notification);
               
               if(Loading.loadingHandler!=null) {
                    // Message 2021 is sent to the loading screen only if its handler currently
                    // exists.
                    Loading.loadingHandler.obtainMessage(2021).sendToTarget();
               }
          } catch(Exception e) {
               CommonUtil.print(e);
          }
     }

     @Override
     public void onLowMemory() {
          super.onLowMemory();
          CommonUtil.printLog("ERR", "[MainService] onLowMemory!!");  
     }

     @Override
     public void onDestroy() {
          super.onDestroy();
          CommonUtil.printLog("ERR", "[MainService] onDestroy!!");
     }

     @Override
     public IBinder onBind(Intent intent) {
          CommonUtil.printLog("ERR", "[MainService] onBind");
          // Returning null means clients cannot bind to this service.
          return null;
     }

}
