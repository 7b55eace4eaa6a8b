package cn.miradex.luluHouse.myUtils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The project's start: Robolectric is the host (a Context and the main Looper), stubs/backend the
 * app's server. Registers a user, which logs in, then creates and pays an order.
 * Run it with: mvn -B test -Dtest=UserUtilsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UserUtilsExample {
	private Message last;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("handler: what=" + msg.what + " obj=" + msg.obj);
			last = Message.obtain(msg);
		}
	};

	private Message await() throws InterruptedException {
		last = null;
		for (int i = 0; i < 200 && last == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return last;
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BackendServer.start(0);
		Webservice.serviceUrl = BackendServer.url();
		try {
			UserUtils.register(context, "openId-1", "Tom", "icon", "unionId-1", handler);
			await();
			System.out.println("nickname=" + UserUtils.getUserNickName(context) + " userId="
					+ UserUtils.getUserId(context) + " token=" + UserUtils.getToken(context));
			UserUtils.ceateYKWOrder(context, "month", 1, handler);
			String orderId = (String) await().obj;
			UserUtils.payOrder(context, orderId, handler);
			await();
		} finally {
			BackendServer.stop();
		}
	}
}
