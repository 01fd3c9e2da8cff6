// Stand-in for the SuperNova emoji library (hani.momanii.supernova_emoji_library): with system
// emoji there is no emoji panel; the icon brings up the soft keyboard (whose emoji keys are used)
// on the edit text, and the keyboard listener is told when the keyboard opens and closes.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    private final Context context;
    private EmojiconEditText editText;
    private KeyboardListener keyboardListener;
    private boolean keyboardOpen;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.editText = editText;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            int height = rootView.getRootView().getHeight();
            boolean open = height - visible.bottom > height * 0.15;
            if (open != keyboardOpen) {
                keyboardOpen = open;
                if (keyboardListener != null) {
                    if (open) {
                        keyboardListener.onKeyboardOpen();
                    } else {
                        keyboardListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public void ShowEmojIcon() {
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // No emoji panel is ever open, so there is nothing to close.
    public void closeEmojIcon() {
    }

    // Only system emoji exist here, so the setting changes nothing.
    public void setUseSystemEmoji(boolean useSystemEmoji) {
    }

    public void addEmojiconEditTextList(EmojiconEditText... editTexts) {
        editText = editTexts[editTexts.length - 1];
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }
}
