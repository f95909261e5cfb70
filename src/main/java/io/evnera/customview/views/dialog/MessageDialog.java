/*
 * Shows a dialog with an optional title, message, image and up to two text buttons. The
 * constructor and the chained setters only store values; onCreate inflates the layout, and
 * initViews then reads those fields once to style, show or hide each view. Setters called after
 * the dialog has been created therefore change nothing on screen. showProgress later switches the
 * same dialog to a progress state by reusing the title view and hiding the message and button
 * panel.
 */
package io.evnera.customview.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.evnera.customview.R;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.font.RobotoTypefaces;
import io.evnera.customview.views.progress.CircleProgressView;

public class MessageDialog extends Dialog {
    private TextView titleView, messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private String title, message;
    private String positiveText;
    /**
     * Positive button text size in dip, applied in initViews; the two-argument setter supplies 26.
     */
    private int positiveTextSize;
    private String negativeText;
    private int negativeTextSize;
    private ImageView imageView;
    private Drawable image;
    /**
     * Image paddings are stored already converted from dp to pixels by setImage.
     */
    private int imagePaddingTop;
    private int imagePaddingBottom;
    private ButtonClickListener positiveListener;
    private ButtonClickListener negativeListener;
    private LinearLayout buttonPanel;
    private CircleProgressView progressView;

    /**
     * Callback for the two buttons. It receives the dialog, and a click does not dismiss it, so
     * the listener must do that if needed.
     */
    public interface ButtonClickListener {
        void onClick(MessageDialog dialog);
    }

    public MessageDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    /**
     * Runs from onCreate after setContentView, so findViewById can resolve the layout's views.
     * Each text part is hidden when its string is null or only whitespace, so a title of "  "
     * leaves no title row.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        messageView = (TextView) findViewById(R.id.txt_msg);
        imageView = (ImageView) findViewById(R.id.img_content);
        positiveButton = (TextView) findViewById(R.id.btn1);
        negativeButton = (TextView) findViewById(R.id.btn2);
        buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
        progressView = (CircleProgressView) findViewById(R.id.circleProgress);

        if (title == null || title.trim().equals("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTypeface(RobotoTypefaces.getInstance().getMedium());
            titleView.setTextColor(Color.parseColor("#383838"));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setText(title);
        }

        if (message == null || message.trim().equals("")) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setTypeface(RobotoTypefaces.getInstance().getRegular());
            messageView.setTextColor(Color.parseColor("#B2383838"));
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            messageView.setText(message);
        }

        // A button without text is hidden and gets no click listener, so a listener passed with
        // null text is never called.
        if (positiveText == null || positiveText.trim().equals("")) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setTypeface(RobotoTypefaces.getInstance().getMedium());
            positiveButton.setTextColor(Color.parseColor("#383838"));
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, positiveTextSize);
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null, and then the click does nothing.
                    if (positiveListener != null) {
                        positiveListener.onClick(MessageDialog.this);
                    }
                }
            });
        }

        if (negativeText == null || negativeText.trim().equals("")) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setTypeface(RobotoTypefaces.getInstance().getMedium());
            negativeButton.setTextColor(Color.parseColor("#383838"));
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, negativeTextSize);
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(MessageDialog.this);
                    }
                }
            });
        }

        // With no image set, the image view's visibility is left as the layout defines it.
        if (image != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setPadding(0, imagePaddingTop, 0, imagePaddingBottom);
            imageView.setImageDrawable(image);
        }
    }

    /**
     * Padding arguments are in dp and converted to pixels here. The drawable is shown only if the
     * dialog is created after this call.
     */
    public MessageDialog setImage(Drawable drawable, int paddingTop, int paddingBottom) {
        this.image = drawable;
        this.imagePaddingTop = DensityUtils.dpToPx(paddingTop);
        this.imagePaddingBottom = DensityUtils.dpToPx(paddingBottom);
        return this;
    }

    public MessageDialog setPositiveButton(String text, int textSize, ButtonClickListener listener) {
        this.positiveText = text;
        this.positiveTextSize = textSize;
        this.positiveListener = listener;
        return this;
    }

    /**
     * Delegates with a fixed text size of 26 dip.
     */
    public MessageDialog setPositiveButton(String text, ButtonClickListener listener) {
        return this.setPositiveButton(text, 26, listener);
    }

    /**
     * Needs the dialog to have been created, since the view fields are assigned in initViews. The
     * progress text goes into the title view, and hiding buttonPanel removes both buttons at once;
     * the image view is left as it is.
     */
    public void showProgress(String message) {
        titleView.setText(message);
        // initViews hides the title view when the dialog has no title.
        titleView.setVisibility(View.VISIBLE);

        messageView.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.start();
    }

    public MessageDialog setNegativeButton(String text, int textSize, ButtonClickListener listener) {
        this.negativeText = text;
        this.negativeTextSize = textSize;
        this.negativeListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView; initViews then needs that content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whitedialog);
        initViews();
    }
}
