/*
 * Runs an FTP server inside an Android foreground service, steered by intents whose "REQ_CONTROL"
 * extra selects the action. A "SERVER_START" request creates a notification channel, posts a
 * notification, promotes the service to the foreground, and then builds and initializes a
 * MyFtpServer unless the existing one is still alive. A "SERVER_STOP" request, or any exception
 * while handling a request, stops the service. Destruction stops the server thread and deletes the
 * channel, so the service owns both for its lifetime.
 */
package kr.co.tordevex.myps2.ftp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import kr.co.tordevex.myps2.R;

public class MyFtpServerService extends Service
{
    /********************************************************************************************/

    private final String m_channelId = "default_ftpserver";

    /********************************************************************************************/

    private MyFtpServer m_myftpserver = null;

    /********************************************************************************************/ 
    
    public MyFtpServerService() { }

    /********************************************************************************************/
    
    @Override
    public void onCreate()
    {
        super.onCreate();        
    }

    /********************************************************************************************/

    @Override
    public void onDestroy()
    {
        super.onDestroy();        
        // The server is stopped before the channel is removed, and this happens whether or not a
        // context is available below.
        serverStop();        
        
        Context context = getApplicationContext();
        if(context == null) return; 
        NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationmanager != null) 
        {
            // A failure while deleting the channel is ignored so that destruction can finish.
            try { notificationmanager.deleteNotificationChannel(m_channelId); } catch(Exception ex) {}  
        }
    }
    
    /********************************************************************************************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // A null intent throws at the first getter call and lands in the catch below, which stops
        // the service.
        try
        {
            ResultReceiver resultreceiver = null;
                                 
            // This may be null; it is passed to the new server unchanged.
            resultreceiver = intent.getParcelableExtra("RECEIVER");        
            
            String req_control = intent.getStringExtra("REQ_CONTROL");
            // A missing control value becomes empty, which matches neither branch, so the request
            // does nothing and only returns START_NOT_STICKY.
            if(req_control == null) req_control = "";            
            
            if(req_control.equals("SERVER_START"))
            {
                Context context = getApplicationContext();                                                                                                
                                                
                String req_name        =    intent.getStringExtra("REQ_NAME");                      
                
                Intent main_intent = new Intent(context,MyFtpActivity.class);
                // Without a "REQ_CODE" extra the request code is 0, so the same PendingIntent slot
                // is reused.
                int req_code = intent.getIntExtra("REQ_CODE",0);
                int pending_intent_flag = PendingIntent.FLAG_UPDATE_CURRENT;
                // On API 31 and later a mutability flag is required; here FLAG_MUTABLE takes the
                // place of FLAG_UPDATE_CURRENT rather than being combined with it.
                if(Build.VERSION.SDK_INT > 30) { pending_intent_flag = PendingIntent.FLAG_MUTABLE; }                          
                
                PendingIntent pending_intent = PendingIntent.getActivity(context,req_code,main_intent,pending_intent_flag);
        
                // FOREGROUND
                
                NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                
                if(notificationmanager != null) 
                {
                    NotificationChannel notificationchannel = new NotificationChannel(m_channelId,req_name,NotificationManager.IMPORTANCE_DEFAULT);
                    {                        
                        notificationmanager.createNotificationChannel(notificationchannel);
                    }
                }
                
                // Notification id 3 is fixed, so a repeated start replaces the same notification
                // instead of adding another.
                Notification notify = new Notification.Builder(context,m_channelId)
                        .setContentTitle(req_name)
                        .setSmallIcon(R.drawable.vector_media_server)                                                
                        .setContentText("MODE (RUNNING)") 
                        .setAutoCancel(true)                               
                        .setContentIntent(pending_intent) 
                        .setWhen(System.currentTimeMillis())
                        .build();
            
                // From API 34 the foreground service types are passed explicitly, as data sync
                // combined with connected device.
                if(Build.VERSION.SDK_INT >= 34) startForeground(3,notify,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                else startForeground(3,notify);
                
                // SERVER RUNNING
                
                if(m_myftpserver != null)
                {
                    // The state is read only once, so the checks below use a single snapshot of
                    // the thread.
                    Thread.State state = m_myftpserver.getState();                                             
                
                    // A thread that has started and not yet ended, or has ended after starting
                    // the server, counts as running, so a repeated start leaves it alone. Any
                    // other thread falls through and is replaced by a fresh server.
                    if
                    (
                  /* BLOCKED      */   state == Thread.State.BLOCKED ||
                  /* RUNNABLE     */   state == Thread.State.RUNNABLE ||
                                
                  /* TIMED_WAITING*/   state == Thread.State.TIMED_WAITING ||
                  /* WAITING      */   state == Thread.State.WAITING ||
                  /* STARTED      */   m_myftpserver.isServerStarted()
                    ) 
                    return START_NOT_STICKY;                          
                }
                
                // The receiver from this start request goes to the new server, and an earlier
                // server that failed the check above is dropped from the field.
                m_myftpserver = new MyFtpServer(resultreceiver); m_myftpserver.init();                
            }
            else if(req_control.equals("SERVER_STOP"))
            {                
                // stopSelf leads to onDestroy, which performs the actual teardown of the server
                // and the channel.
                stopSelf();
            }            
        }
        catch(Exception ex)          
        {
            // Any failure during handling takes the same stop path as an explicit stop request.
            stopSelf();  
        }

        // Because the result is not sticky, the system does not recreate the service after killing
        // it.
        return START_NOT_STICKY; 
    }

    /********************************************************************************************/    
    
    private synchronized void serverStop()
    {
        // The method is synchronized and checks for null, so repeated calls after the first do
        // nothing.
        if(m_myftpserver != null)
        {
            m_myftpserver.stopThread(); m_myftpserver = null;
        }
    }
      
    /********************************************************************************************/
    
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /********************************************************************************************/
}
