/*
 * A single input row whose type, hint and text are set by setInfo, with an eye button that toggles
 * masking and a clear button that empties the field. Masking and the eye icon go through
 * LuCustomTextEditView.showSecret. This row and LuCustomTextEditView's field therefore show the
 * same icons for the same state.
 */
package mykj.cytxipc.com.View;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mykj.cytxipc.com.R;

/**
 * One input row of LuDialog's input form: the field, an eye button for passwords and a clear
 * button.
 */
public class LuInputView extends LinearLayout {
    /**
     * text: any text; phone: digits (numbers, ports, seconds); pwd: masked, with the eye button.
     */
    public enum Type {
        LuInputViewType_text, LuInputViewType_phone, LuInputViewType_pwd
    }

    private EditText mEditText;
    private ImageView mPwdImg;
    /**
     * Current masking state, flipped by each tap on the eye.
     */
    private boolean mIsSecret = false;

    public LuInputView(Context context) {
        // Delegates with no attributes, for code that builds rows itself.
        this(context, null);
    }

    public LuInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.lg_input_view, this, true);
        mEditText = findViewById(R.id.lgInputViewEdit);
        mPwdImg = findViewById(R.id.lgInputViewPwdImg);
        mPwdImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSecret(!mIsSecret);
            }
        });
        findViewById(R.id.lgInputViewCroImg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the field without changing its type or masking.
                mEditText.setText("");
            }
        });
    }

    public void setInfo(Type type, String hint, String text) {
        mEditText.setHint(hint);
        mEditText.setText(text);
        // Only phone gets the number keyboard; pwd uses the text class and is masked by setSecret
        // below.
        if (type == Type.LuInputViewType_phone) {
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        mPwdImg.setVisibility(type == Type.LuInputViewType_pwd ? View.VISIBLE : View.GONE);
        // Each setInfo resets masking: pwd starts masked, and the other types start plain.
        setSecret(type == Type.LuInputViewType_pwd);
        // Moves the cursor past any given text, so typing continues at the end.
        if (text != null)
            mEditText.setSelection(mEditText.getText().length());
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    private void setSecret(boolean secret) {
        mIsSecret = secret;
        LuCustomTextEditView.showSecret(mEditText, mPwdImg, secret);
    }
}
