package galtatra.viewer.eliteview;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every registered Runnable in a loop with a 1 ms pause. The list lock is held while they
 * run, so add or remove blocks until the pass ends.
 */
public class EliteRecvThread {
    /*
    등록된 Runnable 들을 반복 실행하는 수신 쓰레드
     */

    private final List<Runnable> mRunnable = new ArrayList<Runnable>();
    private SafeStopThread mThread;

    public void addRunnable(Runnable run){
        synchronized (mRunnable){
            mRunnable.add(run);
        }
    }

    public void removeRunnable(Runnable run){
        synchronized (mRunnable){
            mRunnable.remove(run);
        }
    }

    /*
    수신 쓰레드 시작 / 정지
     */
    public void start(){
        mThread = new SafeStopThread();
        mThread.start();
    }

    public void stop(){
        if(mThread != null){
            // Only clears the flag; the loop ends after its current pass, and the thread is not
            // joined.
            mThread.mRun = false;
        }
        mThread = null;
    }

    /*
    mRun 이 false 가 될 때까지 돌아가는 수신용 쓰레드
     */
    public class SafeStopThread extends Thread {
        /**
         * Volatile and true from creation, so a stop() before the loop starts still ends it.
         */
        public volatile boolean mRun = true;
        @Override
        public void run(){
            while(mRun){
                try{
                    // Interruption is ignored; only mRun ends the loop.
                    Thread.sleep(1);
                }
                catch(InterruptedException e){
                }

                synchronized (mRunnable){
                    for( Runnable obj : mRunnable ){
                        obj.run();
                    }
                }
            }
        }
    }
}
