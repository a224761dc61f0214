// Stand-in for the support library's FontRequestEmojiCompatConfig (an EmojiCompat config fed by a font provider).
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
	public FontRequestEmojiCompatConfig(Context context, FontRequest request) {}
}
