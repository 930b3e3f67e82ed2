/*
 * Each test launches the app from its launcher and clears UnityPlayer.messages, the static list
 * where the Unity player records what it is sent. Events are dispatched on the activity, and the
 * newest messages are read back in the form "PlayerKeyCode <call> <args>". The first gamepad seen
 * becomes player 1 and the next becomes 2, as the disconnect test shows with pads 7 and 8.
 * tearDown unregisters the payment service that launch registered.
 */
package com.caltelio.brisato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.CursorService;
import com.brisato.lib.controller.StickEvent;
import com.brisato.payment.BrisatoPayment;
import com.caltelio.brisato.host.BrisatoTestRunner;
import com.caltelio.brisato.host.Start;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Controller input between the game's activity and Unity, the virtual gamepad, the controller
 * calls from Unity and the SDK's START-key cursor, with the app started from its launcher.
 */
@RunWith(BrisatoTestRunner.class)
public class ControllerTest {

	/**
	 * The list is static and shared with UnityPlayer, so setUp clears whatever launch left in it.
	 */
	private final List<String> messages = UnityPlayer.messages;
	private UnityPlayerNativeActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = Start.launch();
		messages.clear();
	}

	@After
	public void tearDown() {
		BrisatoPayment.getPaymentService().unregisterService();
	}

	/**
	 * Presses a key of gamepad 7 on the activity.
	 */
	private boolean press(int keycode) {
		return activity.dispatchKeyEvent(ControllerKeyEvent.getKeyEventInternal(KeyEvent.ACTION_DOWN, keycode, 7));
	}

	/**
	 * last(1) is the newest message and last(2) the one before it.
	 */
	private String last(int back) {
		return messages.get(messages.size() - back);
	}

	@Test
	public void gamepadKeyReachesUnityWithKeyMap() {
		assertTrue(press(KeyEvent.KEYCODE_BUTTON_A));
		// Pad 7 is the first pad seen, so it reports as player 1; 96 is KEYCODE_BUTTON_A.
		assertEquals("PlayerKeyCode onControllerKeyDown 1 96 0", last(2));
		// The keyMap message holds 255 space-separated states indexed by keycode; after pressing
		// A, only index 96 is "1".
		String[] states = last(1).substring("PlayerKeyCode keyMap ".length()).split(" ");
		assertEquals(255, states.length);
		for (int i = 0; i < states.length; i++) {
			assertEquals("key " + i, i == 96 ? "1" : "0", states[i]);
		}
		// Gamepad keys reach Unity only as messages, never as injected events.
		assertFalse(activity.mUnityPlayer.calls.contains("injectEvent"));
	}

	@Test
	public void keycode108SendsNothing() {
		// Pressing A first makes the pad known, so the silence that follows is due to the key
		// itself.
		press(KeyEvent.KEYCODE_BUTTON_A);
		messages.clear();
		// 108 is KEYCODE_BUTTON_START; it is consumed, because the SDK cursor takes it, and no
		// message is sent.
		assertTrue(press(108));
		assertTrue(messages.isEmpty());
	}

	@Test
	public void stickReachesUnity() {
		assertTrue(activity.dispatchGenericMotionEvent(StickEvent.getMotionEventInternal(7,
				MotionEvent.ACTION_MOVE, new float[] {0.5f, -1f, 0.25f, 0f})));
		// Axes are printed with six decimals in the order given, followed by the player index.
		assertEquals("PlayerKeyCode onControllerStickEvent 0.500000 -1.000000 0.250000 0.000000 1", last(1));
	}

	@Test
	public void keyOfOtherSourceGoesToUnityPlayer() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(activity.mUnityPlayer.calls.contains("injectEvent"));
		assertTrue(messages.isEmpty());
	}

	@Test
	public void virtualGamepadFromUnityComesBackAsMessages() {
		// The virtual pad's events come back as the same messages; 97 is BUTTON_B, as player 1.
		activity.HIDKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, "VirtualPad");
		assertEquals("PlayerKeyCode onControllerKeyDown 1 97 0", last(2));
		activity.HIDMotionEvent(MotionEvent.ACTION_MOVE, new float[] {0f, 0f, 1f, -0.5f}, "VirtualPad");
		assertEquals("PlayerKeyCode onControllerStickEvent 0.000000 0.000000 1.000000 -0.500000 1", last(1));
	}

	@Test
	public void controllerCallsFromUnityAnswerFromService() {
		CursorService cursor = activity.getControllerService().getCursorService();
		// SetMouseArrows sets mouse mode 2 and SetMouseStick sets mode 1 on the SDK's cursor
		// service.
		activity.SetMouseArrows();
		assertEquals(2, cursor.getMouseStick());
		activity.SetMouseStick();
		assertEquals(1, cursor.getMouseStick());
		// No device counts as connected until a gamepad key has been seen.
		assertFalse(activity.isDeviceConnected());
		press(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(activity.isDeviceConnected());
		// GoogleToBrisato hands back the service's own key map object.
		assertSame(activity.getControllerService().getKeyMap("Pad X"), activity.GoogleToBrisato("Pad X"));
	}

	@Test
	public void unpluggedPadsReachUnity() {
		press(KeyEvent.KEYCODE_BUTTON_A);
		activity.dispatchKeyEvent(ControllerKeyEvent.getKeyEventInternal(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 8));
		// Unplugging pad 8 reports player 2 while pad 7 keeps a device connected; unplugging 7
		// then reports player 1, leaving none.
		Controller.disconnectDevice(activity, 8);
		assertEquals("PlayerKeyCode deviceDisConnect 2", last(1));
		assertTrue(activity.isDeviceConnected());
		Controller.disconnectDevice(activity, 7);
		assertEquals("PlayerKeyCode deviceDisConnect 1", last(1));
		assertFalse(activity.isDeviceConnected());
	}

	@Test
	public void startKeyTogglesSdkCursor() {
		CursorService cursor = activity.getControllerService().getCursorService();
		// Hiding first means the two presses must show and then hide the cursor.
		cursor.hideCursor();
		press(KeyEvent.KEYCODE_BUTTON_START);
		assertTrue(cursor.isCursorShow());
		press(KeyEvent.KEYCODE_BUTTON_START);
		assertFalse(cursor.isCursorShow());
	}
}
