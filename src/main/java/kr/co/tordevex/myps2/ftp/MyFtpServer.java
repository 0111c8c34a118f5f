/*
 * Runs an embedded FTP server on its own thread. run reads the stored server settings, creates one
 * user with write permission whose home is MyFtpUtils.getRootPath, listens on the configured port
 * with passive data ports 22210 to 22220, and starts the server. The outcome goes to the
 * ResultReceiver as 100 when started and -100 on failure, and stopThread sends 101 after shutting
 * it down.
 */
package kr.co.tordevex.myps2.ftp;

import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myps2.utilsmy.Utils;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class MyFtpServer extends Thread {

    /**
     * volatile because run sets it on the server thread while isServerStarted and stopThread read
     * it from other threads.
     */
    private volatile FtpServer m_ftpserver;

    private final ResultReceiver m_resultReceiver;

    public MyFtpServer(ResultReceiver resultReceiver){

        this.m_resultReceiver = resultReceiver;

    }

    /**
     * Starts the thread. A Thread cannot be started twice, so each new server needs a new
     * instance.
     */
    public void init(){

        this.start();

    }

    @Override
    public void run(){

        try {

            // 1. 설정 가져오기
            boolean isAnonymous = MyFtpUtils.getFtpServerConfig().is_anonymous;
            int port = Utils.parseInt(MyFtpUtils.getFtpServerConfig().ftp_port);
            String id = MyFtpUtils.getFtpServerConfig().ftp_user;
            String password = MyFtpUtils.getFtpServerConfig().ftp_password;
            String rootPath = MyFtpUtils.getRootPath();

            // 2. 서버 팩토리 및 유저 생성
            FtpServerFactory serverFactory = new FtpServerFactory();
            BaseUser user = new BaseUser();

            // In anonymous mode the user is named "anonymous" and no password is set; otherwise
            // the configured id and password are used.
            if (isAnonymous) {
                user.setName("anonymous");
            } else {
                user.setName(id);
                user.setPassword(password);
            }
            user.setHomeDirectory(rootPath);

            // 권한 설정 (쓰기 권한)
            List<Authority> authorities = new ArrayList<>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);

            // Registers the user with the factory's user manager before the server is created.
            serverFactory.getUserManager().save(user);

            // 3. 리스너 설정
            ListenerFactory factory = new ListenerFactory();
            factory.setPort(port);

            // 패시브 모드 포트 범위 지정
            DataConnectionConfigurationFactory dataConFactory = new DataConnectionConfigurationFactory();
            // For passive transfers, clients must also be able to reach these eleven ports, not
            // only the control port.
            dataConFactory.setPassivePorts("22210-22220");

            // 설정한 factory를 listener에 적용
            factory.setDataConnectionConfiguration(dataConFactory.createDataConnectionConfiguration());

            serverFactory.addListener("default", factory.createListener());

            // 4. 서버 관리 및 시작
            if(m_ftpserver != null && !m_ftpserver.isStopped()) m_ftpserver.stop();

            m_ftpserver = serverFactory.createServer();
            if(m_ftpserver != null){
                m_ftpserver.start();
                // 100 is reported only after start returns without throwing.
                if(null != m_resultReceiver) m_resultReceiver.send(100, null);
            } else {
                if(null != m_resultReceiver) m_resultReceiver.send(-100, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as the port already being in use, is reported as -100.
            if(null != m_resultReceiver) m_resultReceiver.send(-100, null);
        }

    }

    /**
     * True while the server this thread started is up; the thread itself ends once it has started it.
     */
    public boolean isServerStarted(){

        FtpServer server = m_ftpserver;
        return server != null && !server.isStopped();

    }

    /**
     * Blocks the calling thread until run returns, then stops the server and reports 101 even when
     * none was running.
     */
    public void stopThread(){

        // Waits for run to finish building, so a server it is still starting is stopped too.
        try { join(); } catch (InterruptedException ignored) { }
        if(m_ftpserver != null){
            m_ftpserver.stop();
            m_ftpserver = null;
        }

        if(null != m_resultReceiver) m_resultReceiver.send(101, null);

    }

}
