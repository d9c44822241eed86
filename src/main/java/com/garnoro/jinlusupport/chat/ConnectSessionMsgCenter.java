/*
 * Singleton owning the message-centre link, built like the main chat link but aimed at
 * MinaChatUtils.IP_ADDRESS_MSGCENTER and PORT_MSGCENTER. connect() starts a LoginTask that creates
 * a new connector with the shared codec, TimeServerHandler and a keep-alive filter. The task waits
 * one second and returns 1 or 0; on 1, the handshake is sent through MinaChatUtils.HandRequest
 * with isMsgCenter set true. mSession is filled by a listener on the connect future. sendMessage
 * uses that session, or triggers a reconnect and throws when there is none. ChatConnection reads
 * the future to report this link's status.
 */
package com.garnoro.jinlusupport.chat;

import android.os.AsyncTask;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.KeepAliveMessageFactoryImpl;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ConnectSessionMsgCenter {
    private static final String TAG = "ConnectSessionMsgCenter";

    private IoSession mSession;
    public static ConnectSessionMsgCenter sIntance;
    private boolean isconnecting = false;
    /**
     * Holds only the latest attempt's future; minaSysMessageIsConnected reads it.
     */
    private ConnectFuture future;
	/**
	 * 260 seconds of idle time before each keep-alive request, the same as the main link.
	 */
	private static final int HEARTBEATRATE =  4 * 65;

    public IoSession getmSession() {
        return mSession;
    }

    public void setmSession(IoSession mSession) {
        this.mSession = mSession;
    }

    public ConnectFuture getFuture() {
        return future;
    }

    public void setFuture(ConnectFuture future) {
        this.future = future;
    }

    public static ConnectSessionMsgCenter getInstance(){
        if(sIntance == null){
            sIntance = new ConnectSessionMsgCenter();
            AppLog.v(TAG,"intance为空！");
        }
        return sIntance;
    }

    /**
     * The caller always loses this message when the link is down; the reconnect runs in the
     * background and sending must be retried.
     */
    public void sendMessage(ByteBuffer byteBuffer) throws Exception{
        if(mSession == null || !mSession.isConnected()){
            AppLog.v(TAG,"连接不可用，重连...");
            connect();
            throw new Exception("mina disconnect erro");
        }
        mSession.write(byteBuffer);



    }

    public  void connect()  {
    	AppLog.v(TAG,"   connect 消息通道 ");
    	// Set before the early returns, so even a no-op call marks the message centre as the
    	// current channel.
    	MinaChatUtils.isMsgCenter=true;
        if(mSession != null && mSession.isConnected()){
            AppLog.i(TAG,"mSession already connected");
            return ;
        }
        AppLog.i(TAG,"--connect()");
        // isconnecting becomes true only once the background step passes its address check, and it
        // is cleared in onPostExecute.
        if(isconnecting){
            AppLog.i(TAG,"--connecting...");
            return ;
        }
        new ConnectSessionMsgCenter.LoginTask().execute("");
    }

    /**
     * After this, mSession is null, so any send reconnects first. The session's close listener
     * disposes the connector it came from.
     */
    public void closeSession() {
        if (mSession != null)
            mSession.close();
        mSession = null;

        if (future != null)
        	future.cancel();



    }



    class LoginTask extends AsyncTask<String, Integer, Integer> {

        public LoginTask() {

        }

        @Override
        protected void onPreExecute() {
            AppLog.i(TAG,"请稍等 正在登录...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return connectMina();
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared whatever the result, so a later connect call can retry.
            isconnecting = false;
            if (result == 1) {
                    try {
                    	// Reasserted just before the handshake because every frame passing through
                    	// the codec on either channel rewrites this static flag.
                    	MinaChatUtils.isMsgCenter=true;
                        MinaChatUtils.HandRequest();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.e(TAG,"e:"+e);
                    }
            }
            super.onPostExecute(result);
        }

        /**
         *
         * 此方法为mina连接消息中心服务器的方法：连接成功返回1，否则返回0
         *
         */
        private int connectMina() {
		// The guard checks the main server's IP and port, while the socket below goes to the
		// message-centre address; when the guard fails, 0 is returned at once.
		if (MinaChatUtils.getIP() != null && MinaChatUtils.getPort() != 0) {
                isconnecting =true;
                // Applied before the connector is built so address lookup favours IPv4.
                System.setProperty(  "java.net.preferIPv6Addresses", "false");
                IoConnector connector = new NioSocketConnector();
                connector.getFilterChain().addLast("codec",
                        new ProtocolCodecFilter(new CodecFactory()));
                connector.setHandler(new TimeServerHandler());
                SocketAddress socketAddress = new InetSocketAddress(
                		MinaChatUtils.IP_ADDRESS_MSGCENTER, MinaChatUtils.PORT_MSGCENTER);

                // Asynchronous; the stored future is pending until the attempt completes.
                future = connector.connect(socketAddress);


                KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactoryImpl();
                KeepAliveFilter heartBeat = new KeepAliveFilter(heartBeatFactory, IdleStatus.BOTH_IDLE);
                // Idle events still reach TimeServerHandler as well as the keep-alive filter.
                heartBeat.setForwardEvent(true);
                heartBeat.setRequestInterval(HEARTBEATRATE);
                heartBeat.setRequestTimeoutHandler(KeepAliveRequestTimeoutHandler.DEAF_SPEAKER);
                connector.getFilterChain().addLast("heartbeat", heartBeat);


                try {
                    // Success is judged after a fixed one-second sleep; a slower connect is
                    // cancelled and counted as a failure.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }


                if (!future.isConnected()) {
                    System.out.println("连接服务器失败");
                    future.cancel(); // a connect still under way would open a session no one holds
                    // Frees this attempt's connector resources, since nothing else uses it.
                    connector.dispose();
                    return 0;
                } else {
                    System.out.println("连接服务器成功");
                    // One connector per attempt, disposed once its only session closes.
                    future.getSession().getCloseFuture().addListener(new IoFutureListener<IoFuture>() {
                        @Override
                        public void operationComplete(IoFuture closed) {
                            connector.dispose(false); // its threads and selector served this session alone
                        }
                    });
                    future.addListener(new IoFutureListener<IoFuture>() {
                                           @Override
                                           public void operationComplete(IoFuture ioFuture) {
                                               AppLog.v(TAG,"complete");
                                               // Runs immediately because the future is already
                                               // done, so mSession is in place when 1 is returned
                                               // and the handshake follows.
                                               mSession = future.getSession();
                                           }
                    }
                    );
                    return 1;

                }
            }else{
                AppLog.e(TAG,"ipadress == null");
                return 0;
            }

        }
    }

}
