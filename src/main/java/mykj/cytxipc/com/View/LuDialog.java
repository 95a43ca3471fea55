/*
 * Keeps one Dialog at a time in a lazily created shared instance, together with its callback, its
 * identify (mWhat), an optional timeout task and the input rows of a form. Every show method and
 * close go through runOnMain. Each show then goes through show(), which first dismisses the
 * current dialog (reporting onLuDialogDismiss to its callback) and then builds and shows the new
 * one. Timeouts, back-key cancels and button taps report to the callback held at that moment. Only
 * dismiss() clears these fields, and it takes copies first, so a callback that calls show or close
 * again finds no dialog left.
 */
package mykj.cytxipc.com.View;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.R;

/**
 * The one modal dialog of the app: loading spinner, short tip, prompt and input form. A new show*
 * replaces whatever is on screen. Buttons only report to the callback (a null callback closes the
 * dialog itself); closing is up to the callee. Every call may come from any thread.
 */
public class LuDialog {
    /**
     * The three input rows of lx_dialog_input, in order; a form uses at most this many entries of
     * its list.
     */
    private static final int[] g_inputIds = {R.id.lxDialogInputEdit0, R.id.lxDialogInputEdit1, R.id.lxDialogInputEdit2};
    private static LuDialog g_instance = null;

    /**
     * The identify of the dialog on screen.
     */
    public int mWhat = 0;

    /**
     * The dialog on screen, or null; handlers compare their own dialog with it to ignore events
     * from one that was replaced.
     */
    private Dialog mDialog = null;
    private LuDialogCallback mCallback = null;
    private TextView mLoadTipView = null;
    /**
     * Filled by showIpt and cleared on every show, so it only holds the rows of the current form.
     */
    private final List<LuInputView> mInputViews = new ArrayList<>();
    /**
     * Bound to the main looper, so posted show calls and timeouts run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout of a load or tip dialog; dismiss removes it so it cannot fire for a
     * later dialog.
     */
    private Runnable mTimeoutTask = null;

    public interface LuDialogCallback {
        void onLuDialogDismiss(int identify);
        void onLuDialogTimeOut(int identify);
        void onLuDialogCancel(int identify);
        void onLuDialogCommit(int identify);
        void onLuDialogManuleCancel(int identify);
        void onlxDialotChose(int index, Map.Entry<String, Integer> item);
    }

    /**
     * One form row: its type, hint and initial text, passed to LuInputView.setInfo.
     */
    public static class IptInFo {
        public LuInputView.Type type;
        public String hint;
        public String text;

        public IptInFo(LuInputView.Type type, String hint, String text) {
            this.type = type;
            this.hint = hint;
            this.text = text;
        }
    }

    /**
     * Synchronized so that first calls made at the same time from different threads get the same
     * instance.
     */
    public static synchronized LuDialog getInstance() {
        if (g_instance == null) {
            g_instance = new LuDialog();
        }
        return g_instance;
    }

    /**
     * Spinner with an optional text. After timeoutMs the callback gets onLuDialogTimeOut.
     */
    public void showLoad(final Context context, final LuDialogCallback cb, final int identify, final long timeoutMs, final String tip) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Cancelable, so the back key ends a load with onLuDialogManuleCancel.
                View view = show(context, cb, identify, R.layout.lx_dialog_load, true);
                mLoadTipView = view.findViewById(R.id.lxDialogLoadTipText);
                setTipText(tip);
                // Runs after show() so it captures this dialog; e.g. with timeoutMs 10000 the
                // callback gets onLuDialogTimeOut ten seconds later unless another show or close
                // comes first.
                startTimeout(timeoutMs);
            }
        });
    }

    /**
     * A short text; after durationMs the callback gets onLuDialogTimeOut.
     */
    public void showHudTip(final Context context, final LuDialogCallback cb, final int identify, final long durationMs, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View view = show(context, cb, identify, R.layout.lx_dialog_hud_tip, true);
                ((TextView) view.findViewById(R.id.lxDialogHudTipText)).setText(msg);
                // As with the load dialog, the tip stays up after the timeout until the callback
                // closes it; only without a callback does the timeout dismiss it.
                startTimeout(durationMs);
            }
        });
    }

    public void showPrompt(Context context, LuDialogCallback cb, int identify, String msg) {
        showPrompt(context, cb, identify, context.getString(R.string.global_tip), msg, null, null, true);
    }

    public void showPrompt(Context context, LuDialogCallback cb, int identify, String title, String msg, String cancelText, String okText) {
        showPrompt(context, cb, identify, title, msg, cancelText, okText, true);
    }

    /**
     * A prompt with the OK button only.
     */
    public void showPromptOk(Context context, LuDialogCallback cb, int identify, String msg) {
        showPrompt(context, cb, identify, context.getString(R.string.global_tip), msg, null, null, false);
    }

    private void showPrompt(final Context context, final LuDialogCallback cb, final int identify, final String title,
                            final String msg, final String cancelText, final String okText, final boolean withCancel) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so only a button ends a prompt.
                View view = show(context, cb, identify, R.layout.lx_dialog_prompt, false);
                TextView titleView = view.findViewById(R.id.lxDialogPromptTitle);
                titleView.setText(title);
                // A null title hides the title row.
                titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
                ((TextView) view.findViewById(R.id.lxDialogPromptTip)).setText(msg);
                TextView cancelBtn = view.findViewById(R.id.lxDialogPromptCancelBtn);
                TextView commitBtn = view.findViewById(R.id.lxDialogPromptCommitBtn);
                // Null button texts keep the layout's own labels.
                if (cancelText != null)
                    cancelBtn.setText(cancelText);
                if (okText != null)
                    commitBtn.setText(okText);
                cancelBtn.setVisibility(withCancel ? View.VISIBLE : View.GONE);
                bindButtons(cancelBtn, commitBtn, identify);
            }
        });
    }

    /**
     * A form of one to three inputs. OK reports onLuDialogCommit and leaves the dialog open, so
     * the callee can check getIptStrs() first.
     */
    public void showIpt(final Context context, final LuDialogCallback cb, final int identify, final String title,
                        final boolean cancelable, final List<IptInFo> ipts) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View view = show(context, cb, identify, R.layout.lx_dialog_input, cancelable);
                ((TextView) view.findViewById(R.id.lxDialogInputTitle)).setText(title);
                // Rows past the list are hidden; e.g. with two entries rows 0 and 1 are filled and
                // kept in mInputViews, and row 2 is gone. An empty list hides all three rows, and
                // entries past the third are ignored.
                for (int i = 0; i < g_inputIds.length; i++) {
                    LuInputView input = view.findViewById(g_inputIds[i]);
                    if (i < ipts.size()) {
                        IptInFo info = ipts.get(i);
                        input.setInfo(info.type, info.hint, info.text);
                        mInputViews.add(input);
                    } else {
                        input.setVisibility(View.GONE);
                    }
                }
                bindButtons(view.findViewById(R.id.lxDialogInputCancelBtn), view.findViewById(R.id.lxDialogInputCommitBtn), identify);
            }
        });
    }

    /**
     * The texts of the input form, in order.
     */
    public List<String> getIptStrs() {
        // Reads the rows as they stand; a showIpt posted from another thread fills them only once
        // it has run on the main thread.
        List<String> list = new ArrayList<>();
        for (LuInputView input : mInputViews) {
            list.add(input.getText());
        }
        return list;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * With true, the back key closes the dialog and reports onLuDialogManuleCancel.
     */
    public void setCancelable(final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Null when nothing is showing, and the call is then dropped.
                if (mDialog != null)
                    mDialog.setCancelable(cancelable);
            }
        });
    }

    public void setLoadTipText(final String tip) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                setTipText(tip);
            }
        });
    }

    public void close() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private void setTipText(String tip) {
        // Set only by showLoad and cleared by dismiss, so on any other kind of dialog the text is
        // ignored.
        if (mLoadTipView != null) {
            mLoadTipView.setText(tip);
            // Null or empty hides the line, so the spinner stands alone.
            mLoadTipView.setVisibility(tip == null || tip.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private View show(Context context, LuDialogCallback cb, int identify, int layout, boolean cancelable) {
        // Dismisses the previous dialog before mWhat changes, so its callback gets
        // onLuDialogDismiss with its own identify.
        dismiss();
        mInputViews.clear();
        View view = LayoutInflater.from(context).inflate(layout, null);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        dialog.setContentView(view);
        // Load and tip layouts float on a transparent window instead of the dialog frame.
        if (layout == R.layout.lx_dialog_load || layout == R.layout.lx_dialog_hud_tip) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Only the back key can cancel, and only when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Ignores a cancel from a dialog that has already been replaced.
                if (dialog != mDialog)
                    return;
                // Taken before dismiss(), which clears mCallback; mWhat survives dismiss, so the
                // callback gets onLuDialogDismiss and then onLuDialogManuleCancel with the same
                // identify.
                LuDialogCallback callback = mCallback;
                dismiss();
                if (callback != null)
                    callback.onLuDialogManuleCancel(mWhat);
            }
        });
        // The fields are set before show(), so events of this dialog find it current.
        mDialog = dialog;
        mCallback = cb;
        mWhat = identify;
        dialog.show();
        return view;
    }

    private void bindButtons(View cancelBtn, View commitBtn, final int identify) {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCallback is read at tap time; without one the tap closes the dialog, and with
                // one closing is up to the callback.
                if (mCallback != null)
                    mCallback.onLuDialogCancel(identify);
                else
                    dismiss();
            }
        });
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.onLuDialogCommit(identify);
                else
                    dismiss();
            }
        });
    }

    private void startTimeout(long timeoutMs) {
        // Captured so the task can tell whether its dialog is still the current one when it fires.
        final Dialog dialog = mDialog;
        mTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (dialog != mDialog)
                    return;
                mTimeoutTask = null;
                // The dialog stays open after onLuDialogTimeOut; the callback has to close it.
                if (mCallback != null)
                    mCallback.onLuDialogTimeOut(mWhat);
                else
                    dismiss();
            }
        };
        mHandler.postDelayed(mTimeoutTask, timeoutMs);
    }

    private void dismiss() {
        // Runs even when there is no dialog, so a timeout never outlives a dismiss.
        if (mTimeoutTask != null) {
            mHandler.removeCallbacks(mTimeoutTask);
            mTimeoutTask = null;
        }
        mLoadTipView = null;
        if (mDialog == null)
            return;
        Dialog dialog = mDialog;
        LuDialogCallback callback = mCallback;
        // The fields are cleared before dismissing and reporting, so a show or close called from
        // onLuDialogDismiss finds no current dialog and does not dismiss this one again.
        mDialog = null;
        mCallback = null;
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window went away with its activity.
        }
        if (callback != null)
            callback.onLuDialogDismiss(mWhat);
    }

    private void runOnMain(Runnable task) {
        // On the main thread the task runs at once, so the dialog exists when the call returns;
        // from another thread it runs later, in the order the calls were posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            mHandler.post(task);
    }
}
