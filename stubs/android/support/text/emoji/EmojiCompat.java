// Stand-in for the support library's EmojiCompat: the device font provider is not here, so init reports
// success to the registered callbacks at once and text keeps the platform's emoji.
package android.support.text.emoji;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {
	private EmojiCompat() {}

	public static void init(Config config) {
		for (InitCallback callback : config.initCallbacks) callback.onInitialized();
	}

	public abstract static class Config {
		final List<InitCallback> initCallbacks = new ArrayList<>();

		protected Config() {}

		public Config setReplaceAll(boolean replaceAll) { return this; }

		public Config registerInitCallback(InitCallback initCallback) {
			initCallbacks.add(initCallback);
			return this;
		}
	}

	public abstract static class InitCallback {
		public void onInitialized() {}

		public void onFailed(Throwable throwable) {}
	}
}
