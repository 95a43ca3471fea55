package mykj.cytxipc.com.View;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mykj.cytxipc.com.R;

/**
 * An edit field for forms: optional left icon, the field, a right icon button (eye for passwords,
 * or any icon) and an optional code button (SMS code with countdown).
 */
public class LuCustomTextEditView extends LinearLayout {
    private final ImageView mLeftIcon;
    private final EditText mEditText;
    private final ImageView mRightIcon;
    private final Button mCodeButton;
    private boolean mIsSecret = false;

    public LuCustomTextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_lu_custom_text_edit, this, true);
        mLeftIcon = findViewById(R.id.lefticon_imageview);
        mEditText = findViewById(R.id.edittext_view);
        mRightIcon = findViewById(R.id.righticon_imageview);
        mCodeButton = findViewById(R.id.code_button);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setLeftIcon(int resId) {
        mLeftIcon.setImageResource(resId);
    }

    public void showLeftIcon(boolean show) {
        mLeftIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightIcon(int resId) {
        mRightIcon.setImageResource(resId);
    }

    public void showRightIcon(boolean show) {
        mRightIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Masked text shows the open eye, plain text the closed one.
     */
    public void setSecret(boolean secret) {
        mIsSecret = secret;
        showSecret(mEditText, mRightIcon, secret);
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * Masks or shows the text of a password field and sets its eye icon (also LuInputView's).
     */
    static void showSecret(EditText edit, ImageView eye, boolean secret) {
        edit.setTransformationMethod(secret ? PasswordTransformationMethod.getInstance()
                : HideReturnsTransformationMethod.getInstance());
        eye.setImageResource(secret ? R.mipmap.login_eye_open : R.mipmap.login_eye_off);
    }

    /**
     * Toggles between masked and plain text.
     */
    public void showPwdAction() {
        setSecret(!mIsSecret);
    }

    public void setRightViewClickedListen(View.OnClickListener listener) {
        mRightIcon.setOnClickListener(listener);
    }

    public void showCodeButton(boolean show) {
        mCodeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCodeButtonClickedListen(View.OnClickListener listener) {
        mCodeButton.setOnClickListener(listener);
    }

    public void setCodeButtonText(String text, boolean enabled) {
        mCodeButton.setText(text);
        mCodeButton.setEnabled(enabled);
    }
}
