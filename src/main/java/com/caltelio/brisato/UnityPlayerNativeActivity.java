/*
 * Hosts the Unity player in a NativeActivity and links it to the Brisato controller, cursor and
 * payment services. onCreate builds the player view, registers both services, sets up the cursor,
 * copies an asset image to external storage and loads prices from an XML asset into payList.
 * Controller callbacks become UnitySendMessage calls on PlayerKeyCode; Android input goes to the
 * controller service first, then to the player. pay looks prices up in payList, and
 * onPaymentStateUpdate reports to StoreEventHandler. Pause and resume toggle services and player
 * together; onDestroy releases them and nulls their fields.
 */
package com.caltelio.brisato;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.CursorService;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnStateListener;
import com.brisato.lib.controller.OnStickListener;
import com.brisato.lib.controller.StickEvent;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.BrisatoPaymentService;
import com.brisato.payment.OnPaymentResultListener;
import com.brisato.payment.PaymentOrder;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi") public class UnityPlayerNativeActivity extends NativeActivity
implements OnKeyListener, OnStickListener,
		InputManager.InputDeviceListener, OnStateListener,DialogInterface.OnClickListener,
		BrisatoPaymentService.OnPaymentSeviceListener,OnPaymentResultListener
	{
		 /**
		  * Built in onCreate and used by the lifecycle and input overrides without a null check,
		  * so those need onCreate to have run first.
		  */
		 protected UnityPlayer mUnityPlayer;
		 private boolean isServiceEnable = false;
		 private boolean mRunning=true;
		/**插件提供的类*/
		private ControllerService mControllerService;
		/**插件提供的类*/
		private CursorService mCursorService;
		InputManager input;
		Context mContext;
		/**插件提供的类*/
		protected BrisatoPaymentService mPaymentService;
		
		private final String BRISATO_PAY_KEY = "YOUR_BRISATO_PAY_KEY";
		
		private String username;

		/**
		 * Ends in a slash because copyToSd joins it to the file name by plain string
		 * concatenation.
		 */
		private String dir = Environment.getExternalStorageDirectory() +"/igeekers/";
 		private String fileName = "mouse.png";

		@Override
		 protected void onCreate(Bundle savedInstanceState) { 
			// Must come before setContentView; requesting a window feature after content is added
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			// Passing null takes back the window surface from NativeActivity's native callbacks so
			// the UnityPlayer view set below can draw into it.
			getWindow().takeSurface(null);
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
			getWindow().setFormat(PixelFormat.RGB_565);
			mUnityPlayer = new UnityPlayer(this);
			
	        // The default of true means the status bar is hidden unless the player's settings turn
	        // it off.
	        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        this.setContentView(mUnityPlayer);
	        
	        /**初始化支付服务，设置支付结果回调*/
			mPaymentService = BrisatoPayment.getPaymentService();
			// This activity is passed twice, once as the service listener and once as the payment
			// result listener.
			mPaymentService.registerService(BRISATO_PAY_KEY, this,this);
	        		
			/**初始化手柄服务，设置手柄事件回调*/
			mControllerService = Controller.getControllerService(this);
			//下载控制器助手app,判断是否安装控制器app
			// 可以在需要调用插件的互动界面请添加
			mControllerService.checkBrisatoInstall(this, true);	
			mControllerService.setKeyListener(this);
			mControllerService.setStickListener(this);
			
			// With several controllers, the order argument in each callback tells players apart
			// and is forwarded to Unity as is.
			mControllerService.setSupportMultiController(true);
			
			// Unity hears "connect" only when ready is true, but stick hat mode is set on every
			// call, ready or not.
			mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {		 
				@Override
				public void onControllerServiceReady(boolean ready) {
					isServiceEnable = ready;
					if(ready){
						mControllerService.showGameGuide(true);
						UnityPlayer.UnitySendMessage(objectName[0],"deviceConnect","connect");
					}
					getControllerService().setSupportStickHatMode(true);
				}
			});
			
				//插件初始化
				try {
					// A failure is only printed; onCreate goes on and the cursor and listener
					// setup below still run against the service.
					mControllerService.register();
				} catch (ControllerServiceException e) {
					e.printStackTrace();
				}	
				
				
			//绑定复用鼠标服务CursorService，并引用
			mCursorService = mControllerService.getCursorService();
			mCursorService.setSensitivity(15, 15);		//1左右移动速度2上下移动速度	
			mCursorService.setMouseStick(1);	//1设定为鼠标  2设定为箭头按键
			mCursorService.setPosOffset(0, 10);		//1横坐标校准值  2纵坐标校正值
			// The image is copied before the cursor size is set; copyToSd replaces any earlier
			// copy on each start.
			copyToSd(dir, fileName);
			mCursorService.setCursorImageSize(48, 48);// width,height宽高
			mCursorService.setEventMode(2);
			mUnityPlayer.requestFocus();
			// This anonymous listener, not the activity's own onControllerStateChanged, is the one
			// handed to the service here.
			mControllerService.setStateListener(new OnStateListener() {
				
				@Override
				public void onControllerStateChanged(int order, int state, ControllerDevice device) {
					
					// Only states 1 and 3 reach Unity; any other state is ignored.
					switch(state){
					case 1:
						UnityPlayer.UnitySendMessage(objectName[0],"deviceConnect","connect");
						Log.e("TAG", "Connect");
					// After a connect, Unity also gets the player's full key state string from
					// keyOutput.
					UnityPlayer.UnitySendMessage(objectName[0],"keyMap",keyOutput(order));
						break;
					case 3:
					// The order is sent as plain text, for example "2" for the second controller.
					UnityPlayer.UnitySendMessage(objectName[0], "deviceDisConnect", order + "");
					break;
					}
				}
				//蓝牙的监听
				@Override
				public void onBluetoothStateChanged(int state) {
				}
			});
		
			//实现InputDeviceListener接口,以实现对设备独立发送
			mContext = mControllerService.getContext();
			if (mContext != null) {
			    input = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
			    if (input != null) {
			        // Passing the service's handler makes the device callbacks run on that
			        // handler's thread.
			        input.registerInputDeviceListener(this, mControllerService.getHandler());
			        input.getInputDeviceIds();
			    }
			}
			
			
			AssetManager am = getAssets();
			InputStream in;
			// payConfig catches its own exceptions, so close is reached whenever the asset opens.
			try{
				in = am.open("nibirupayconfig.xml");
				payConfig(in);
				in.close();
			}catch(IOException e){
				e.printStackTrace();
			}

	    }
	 
		@Override
		protected void onDestroy() 
		{
			// The player is quit before the listeners and services are released.
			mUnityPlayer.quit();
			if(input!=null){
				input.unregisterInputDeviceListener(this);
			}
			if(mPaymentService!=null){
				mPaymentService.unregisterService();
				mPaymentService = null;
			}
			// Fields are nulled so the null-guarded input paths, such as dispatchKeyEvent, skip
			// the service after destruction.
			if(mControllerService!=null){
				mControllerService.unregister();
				mControllerService = null;
			}
			super.onDestroy();
		}	 	
			
		@Override
		protected void onPause()
		{
			super.onPause();
			// Both services are disabled while paused and enabled again in onResume, matching the
			// player's pause and resume.
			if(mPaymentService!=null){
				mPaymentService.setEnable(false);
				}
			if(mControllerService!=null){
				mControllerService.setEnable(false);
				}			
			mUnityPlayer.pause();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}	
		
		@Override
		protected void onResume()
		{
			super.onResume();
			if(mPaymentService!=null){
				mPaymentService.setEnable(true);
				}
			if(mControllerService!=null){
				mControllerService.setEnable(true);
				}
			mUnityPlayer.resume();
			// The screen is kept on only between onResume and onPause.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
			mUnityPlayer.configurationChanged(newConfig);
		}
	
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{		 
			super.onWindowFocusChanged(hasFocus);
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			
			// The controller service sees each key first; if it consumes it, neither Unity nor the
			// default dispatch gets it.
			if(mControllerService!=null && mControllerService.handleExternalInput(event))
			{
			    return true;
		
			}

		    // ACTION_MULTIPLE goes straight to the player, because the default dispatch would
		    // route it to onKeyMultiple, which is not overridden.
		    if(event.getAction() == android.view.KeyEvent.ACTION_MULTIPLE) {
		        return mUnityPlayer.injectEvent(event);
		    }
		    return super.dispatchKeyEvent(event);
		}
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Motion events follow the same order: controller service first, then the default
		// dispatch.
		if (mControllerService!=null &&mControllerService.handleExternalInput(ev)){return true;}
		else
		    return super.dispatchGenericMotionEvent(ev);
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			// Key up, key down, touch and generic motion all go to the player, and its result is
			// returned as the handled flag.
			return mUnityPlayer.injectEvent(event);
		}
	
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			return mUnityPlayer.injectEvent(event);
		}

	 
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return mUnityPlayer.injectEvent(event);
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent event)
		{
			return mUnityPlayer.injectEvent(event);
		}
		
		/**摇杆按键事件回调,插件回调接口实现*/
		@Override
		public void onControllerStickEvent(int order, StickEvent event) {
			// 获取摇杆方向键的相应移动数据，JoyStick
			float x = event.getAxisValue(0);//左方向键X轴
			float y = event.getAxisValue(1);//左方向键Y轴
			
			float z = event.getAxisValue(2);//右方向键X轴 
			float rz = event.getAxisValue(3);//右方向键Y轴
	       
	        // Uses the default locale, so for x=0.5, y=-1, z=0, rz=0 and order 2 the text is
	        // "0.500000 -1.000000 0.000000 0.000000 2" where the decimal point is a dot.
	        UnityPlayer.UnitySendMessage(objectName[0],"onControllerStickEvent",String.format("%f %f %f %f %d", x,y,z,rz,order));
		}
		
		/**按键事件回调,插件回调接口实现*/
		@Override
		public void onControllerKeyDown(int playerOrder, int keycode,
				ControllerKeyEvent event) {			
			// The START key (108) is never forwarded to Unity, on either key down or key up.
			if(keycode != KeyEvent.KEYCODE_BUTTON_START)
			{
			// Text is "player keycode action", for example "1 96 0" for button A pressed on player
			// 1.
			UnityPlayer.UnitySendMessage(objectName[0],"onControllerKeyDown",String.format("%d %d %d",  playerOrder,keycode,event.getAction()));	
			// Every forwarded key also resends the whole key state string, so Unity sees the full
			// state after each change.
			UnityPlayer.UnitySendMessage(objectName[0],"keyMap",keyOutput(playerOrder));				
			}
		}
   
		@Override
		public void onControllerKeyUp(int playerOrder,int keycode, ControllerKeyEvent event) {
			// Key up uses the same START filter and message layout as key down.
			if(keycode != KeyEvent.KEYCODE_BUTTON_START)
			{
			UnityPlayer.UnitySendMessage(objectName[0],"onControllerKeyUp",String.format("%d %d %d",  playerOrder, keycode,event.getAction()));
			UnityPlayer.UnitySendMessage(objectName[0],"keyMap",keyOutput(playerOrder));	
			}
		}
		
		/**插件提供的对象*/
		public ControllerService getControllerService(){
			return mControllerService;
		}
		
		/**插件提供的按键映射关系*/
		private int[] getCurrentKeyMap(int order){
			// Asks the service each time, so the map reflects the current state of that player.
			return mControllerService.getKeyStateMap(order);
		}
		
		/**
		 * Name of the Unity GameObject that receives the controller messages.
		 */
		final String[] objectName = {"PlayerKeyCode"};
		
    	private String keyOutput(int order)
    	{
        
          // Fetches the map again for each of the 255 entries and joins them with spaces, leaving
          // a trailing space; the map must hold at least 255 values.
          String s = "";
          
          for(int i=0;i<255;i++)
          {
        	  s += getCurrentKeyMap(order)[i] + " ";
          }
        
    		return s;  		
    	}
		 
		public static void copyFromAssets(InputStream is, File out){
	        // Any old file is removed first; the copy is written only if that removal succeeded.
	        if (out.exists()) {
	            out.delete();
	        }
	        boolean outExists = out.exists();
	        try {
	            if (!outExists){
	                OutputStream os = new FileOutputStream(out);
	                try {
	                    byte[] buffer = new byte[8192];
	                    int count = -1;
	                    // Reads in 8 KB chunks until read returns zero or -1.
	                    while ((count = is.read(buffer)) > 0) {
	                        os.write(buffer, 0, count);
	                    }
	                } finally {
	                    // Closes the input stream too, so callers must not reuse it.
	                    is.close();
	                    os.close();
	                }
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	    }
		public void copyToSd(String dir, String fileName){

	        File f = new File(dir);
	        if (!f.exists()) {
	            // Creates the directory and any missing parents before the file is opened.
	            f.mkdirs();
	        }

	        AssetManager am = getAssets();
	        File outFile = new File(dir + fileName);
	        
	        if (outFile.exists()) {
	            outFile.delete();
	        }
	        try {
	            // The asset is looked up by the same name as the target file.
	            InputStream is = am.open(fileName);
	            copyFromAssets(is, outFile);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		
		public void setvrMode(boolean enable)
		{
		}
		
		/**创建一个摇杆事件*/
		public MotionEvent createStickEvent(int eventdevice,int action,float[] axisvalue)
		{
			return StickEvent.getMotionEvent(eventdevice, action, axisvalue);
		}
		
		/**在模拟手柄服务中执行摇杆事件，手柄服务存在时返回true*/
		public boolean runMotionEvent(int eventdevice,int action,float[] axisvalue)
		{
			boolean result = false;
			
			if(mControllerService!=null)
			{
				// The handled value is only logged; the result is true whenever the service
				// exists, whether or not the event was consumed.
				boolean handled = mControllerService.handleExternalInput(createStickEvent(eventdevice, action, axisvalue));
				Log.e("TAG", "run2"+handled);
				result = true;
			}

			return result;
		}

		
		public int[] GoogleToBrisato(String device)
		{
			// Logs the map for the fixed device name "Bluetooth Gamepad", then returns the map for
			// the name passed in.
			Log.e("TAG", ""+mControllerService.getKeyMap("Bluetooth Gamepad"));		
			return mControllerService.getKeyMap(device);	
		}
		
		public boolean isDeviceConnected()
		{
			 return mControllerService.hasDeviceConnected();
		}

		public void ShowCursor(){
		}
		public void HideCursor(){
		}
		/**切换指定手柄摇杆（通过setMouseStick选择）的模拟输出，鼠标模拟*/
		public void SetMouseStick(){
		// 1 selects mouse emulation for the stick, as set in onCreate.
		mCursorService.setMouseStick(1);		
		}
		/**切换指定手柄摇杆（通过setMouseStick选择）的模拟输出，方向按键模拟*/
		public void SetMouseArrows(){
		// 2 selects arrow key emulation, so this and SetMouseStick switch between the two modes.
		mCursorService.setMouseStick(2);
		}
		public void ShowGameGuide(){
		}
		/**关闭游戏操作指导对话框*/
		public void HideGameGuide(){
		// Counterpart of the showGameGuide(true) call made when the service becomes ready.
		mControllerService.showGameGuide(false);	
		}
	    //interface InputDeviceListener implement 
		@Override
		public void onInputDeviceAdded(int deviceId) {
			Log.e("Device", "inputdeviceadd");
		}
		@Override
		public void onInputDeviceChanged(int deviceId) {
			Log.e("Device", "inputdevicechange");
			}
		@Override
		public void onInputDeviceRemoved(int deviceId) {
			Log.e("Device", "inputdeviceremove");
		}

		
			 
		/**
		 * Only logs; the connection messages to Unity come from the listener set in onCreate.
		 */
		@Override
		public void onControllerStateChanged(int order, int state, ControllerDevice device) {
	    	   
			Log.e("Device", "SuccessHID!");
	    	            }
			
		
	    	   
	    	
		@Override
		public void onBluetoothStateChanged(int state) {
		}
		
		
		
		public void onClick(DialogInterface dialog, int which) {
			
		}		
		/**
	     * 支付相关的实现
	     */
		List<Config> payList = new ArrayList<UnityPlayerNativeActivity.Config>();
		/**
		 * Reads direct children of the root named "Brisato" and, inside them, "product" elements.
		 * For example, <product productcode="A1" amount="60">coins</product> gives code A1, amout
		 * 6, id coins. Any exception, such as a non-numeric amount or a product with no text,
		 * stops parsing, and products already added remain.
		 */
		public void payConfig(InputStream in){///读取XML文件
			if(in != null){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try{
					DocumentBuilder dBuilder = factory.newDocumentBuilder();
					Document doc = dBuilder.parse(in);
					Element rootElement = doc.getDocumentElement();
					NodeList rootNodeList = rootElement.getChildNodes();
					// Only direct children of the root are scanned, so a Brisato element nested
					// deeper is not read.
					if(rootNodeList != null){
						for(int i=0;i<rootNodeList.getLength();i++){
							Node item = rootNodeList.item(i);
							if("Brisato".equals(item.getNodeName())){
								Element pay = (Element) rootNodeList.item(i);
								NodeList childNodeList = pay.getChildNodes();
								for(int j=0;j<childNodeList.getLength(); j++){
									Node cNode = childNodeList.item(j);
									// Element check skips text and comment nodes, such as
									// whitespace between products.
									if(cNode.getNodeType()==Node.ELEMENT_NODE && "product".equals(cNode.getNodeName())){
										Config tmp = new Config();
										Element product = (Element) cNode;
										tmp.setCode(product.getAttribute("productcode"));
										// Integer division: amount="60" stores 6, and pay later
										// multiplies it back to 60.0.
										tmp.setAmout(Integer.parseInt(product.getAttribute("amount"))/10);
										// The product's text is the id that pay matches against.
										tmp.setId(product.getFirstChild().getNodeValue());
										payList.add(tmp);
									}						
								}
							}			
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * One product from the config; filled only by payConfig and read only by pay.
		 */
		class Config{///存储XMl文件中的信息
			
			private String code ;
			private String id;
			private int amout;
			
			public String getCode() {
				return code;
			}
			public void setCode(String code) {
				this.code = code;
			}
			public String getId() {
				return id;
			}
			public void setId(String id) {
				this.id = id;
			}
			public int getAmout() {
				return amout;
			}
			public void setAmout(int amout) {
				this.amout = amout;
			}
		};
		
		/**
		 * Name of the Unity GameObject that receives payment results.
		 */
		final String  purchaseHandlerObj = "StoreEventHandler";
	public void pay(String productId,String productName,String cporderId){
		String productPrice = null;
		// The first product whose id equals productId wins, so with duplicate ids later ones are
		// ignored.
		for(int i=0;i<payList.size();i++){
			if(productId.equals(payList.get(i).getId())){
				productPrice = payList.get(i).getAmout()+"";
		 		break;
			}
		}	
		// An unknown productId starts no payment and sends nothing to Unity.
		if(productPrice !=null){  
			PaymentOrder order = new PaymentOrder();    //生成实例
			order.setProductName(productName);						//商品名称
			// The stored amout is turned back into a price: 6 becomes 60.0.
			order.setPaymentPrice(Double.parseDouble(productPrice)*10);						//支付总金额
			order.setProductId(productId);
			mPaymentService.startPaymentProcess(order, this);
			}
		}	
	
	public void exit(){
		finish(); 
		}
	
	/**
	 * Holds the last result sent to Unity, in the form productId&orderId&code&text.
	 */
	public String payresult;
	@Override
	public void onPaymentServiceReady(boolean b){}
	
	@Override
	public void onPaymentStateUpdate(String paymentKey, int state,PaymentOrder order) {
		// State 100 sends code 0 with the text for payment success, for example "A1&123&0&支付成功".
		if(state == 100){
			payresult = order.getProductId()+"&"+order.getOrderId()+"&"+"0"+"&"+"支付成功";
			UnityPlayer.UnitySendMessage(purchaseHandlerObj, "onPayResult", payresult);
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
		}
		else if(state == 104||state == 101){
			payresult = order.getProductId()+"&"+order.getOrderId()+"&"+"1"+"&"+"支付失败";
			UnityPlayer.UnitySendMessage(purchaseHandlerObj, "onPayResult", payresult);
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
		}			
	} 
	
	/**
     *插件内置模拟手柄服务  虚拟设备监听实现,内置模拟虚拟手柄      
     */
	public void HIDKeyEvent(int action,int keycode,String  devicename)
	{
		// Looks up the device id by name, then builds a key event for that id and feeds it to the
		// service.
		int inputdeviceid = mControllerService.getDeviceId(devicename);
		KeyEvent event = ControllerKeyEvent.getKeyEventInternal(action, keycode,inputdeviceid);
		if(mControllerService!=null)
		{
			mControllerService.handleExternalInput(event);
		}
	}

	public void HIDMotionEvent(int action, float[] axisvalue,String devicename)
	{
		int inputdeviceid = mControllerService.getDeviceId(devicename);
		// Same as HIDKeyEvent but builds a stick motion event from the axis values.
		MotionEvent event  = StickEvent.getMotionEventInternal(inputdeviceid, action, axisvalue);
		if(mControllerService!=null)
		{
			mControllerService.handleExternalInput(event);
		}
	}
}
