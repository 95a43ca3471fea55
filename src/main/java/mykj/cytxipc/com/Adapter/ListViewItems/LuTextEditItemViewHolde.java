/*
 * Wraps a labelled text field with an optional show/hide button. The constructor wires that button
 * to flip the flag through setSecret, which changes the field's transformation method and the eye
 * icon together, so flag, masking and icon stay in step. mIsSecret starts false, so unless
 * setSecret is called first, the first tap masks the text.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuTextEditItemViewHolde {

    public TextView titleTextView = null;
    public EditText editTextView = null;
    public View bottomLine = null;

    public ImageButton mRightBtn = null;
    private boolean mIsSecret = false;

    public LuTextEditItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        editTextView = (EditText) view.findViewById(R.id.edittext_view);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
        mRightBtn = view.findViewById(R.id.show_pwd_btn);


        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSecret(!mIsSecret);

                // After the swap the caret is moved to the end of the text, so typing continues
                // after the last character.
                CharSequence text = editTextView.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });
    }

    /**
     * GONE removes the button from the layout, letting the field take its space.
     */
    public void showRightBtn(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        mRightBtn.setVisibility(visibility);
    }

    public void setSecret(boolean isSecret){
        mIsSecret = isSecret;

        if(isSecret){
            // Masked text goes with the login_eye_open image and plain text with login_eye_off.
            editTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mRightBtn.setImageResource(R.mipmap.login_eye_open);
        }else{
            // HideReturnsTransformationMethod shows the characters unmasked and only hides
            // carriage returns.
            editTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mRightBtn.setImageResource(R.mipmap.login_eye_off);
        }
    }

    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }
}
