package com.caltelio.brisato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * Splash screen shown before the Unity activity; it switches over about two seconds after
 * onCreate.
 */
public class PlayLogo extends Activity{

	private ImageView imageView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_layout);
		imageView = findViewById(R.id.imageview); // 拿到Activity中的ImageView控件
		
		thread.start();
	}

	/**
	 * Stops the worker and drops the message it sent, so a splash that is left with Back or
	 * recreated by a rotation opens no game.
	 */
	@Override
	protected void onDestroy()
	{
		count = 2;
		thread.interrupt();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Created with the activity, on the UI thread, so handleMessage runs there and may call finish
	 * and startActivity.
	 */
	private Handler handler = new Handler() {  
        public void handleMessage(Message message) {  
            // 在这里处理从工作线程中发回来的消息  
            Bundle bundle = message.getData(); 
            int number = bundle.getInt("state"); // ..取到我们存的数据  
            switch (number) {
            case 0:
            	// A splash that Back has finished opens no game.
            	if (isFinishing())
            		break;
            	// Finishing the splash first keeps Back from returning to it.
            	finish();
            	startActivity(new Intent(PlayLogo.this, UnityPlayerNativeActivity.class));
    			break;
            default:
            	break;
            }            
            super.handleMessage(message);  
        }  		 
	}; 
	int what = 0;
	int count = 0;
	/**
	 * Sends state 0 then state 1, two seconds apart; only state 0 acts. An interrupted sleep
	 * leaves count unchanged, so the loop retries.
	 */
	Thread thread = new Thread(new Runnable()
	{
			public void run()
			{
				// 使用一个循环用来向handler中发送消息  
		        while (count <= 1) {  
		            try {  
		            // 保证每个循环的间隔时间为2秒钟，2秒钟之后会发送消息过去  
		            Thread.sleep( 2000 );  
		            // 获得一个已经创建的消息，如果没有的话，系统会创建的  
		            Message msg = handler.obtainMessage();   
		            Bundle b = new Bundle();// 存放数据  
		            b.putInt( "state" , what);  
		            msg.setData(b);  
		            handler.sendMessage(msg); // 向Handler发送消息,更新UI  
		            count++;
		            what++;
		            } catch (InterruptedException e) {  
		            e.printStackTrace();  
		            }  
		        }  
			}
	});  
	
};
