// Stand-in for the SuperNova emoji library (hani.momanii.supernova_emoji_library): an EditText
// that shows emoji with the system font.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Only system emoji exist here, so the setting changes nothing.
    public void setUseSystemDefault(boolean useSystemDefault) {
    }
}
