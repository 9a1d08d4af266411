/*
 * Shows a debug overlay on a RelativeLayout. In its closed state it is one invisible square in the
 * bottom-left corner. Tapping that square opens it into a close button and a button that revokes
 * every purchased in-app item. Each state change goes through layout, which first removes the
 * buttons this object added and then builds the set for the open or closed state.
 * showIfDebugUIEnabled does not keep the instance it creates; the object stays reachable through
 * the click listeners held by its buttons.
 */
package com.zenbevel.EndlessAlphabet;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.infrastructure.AppProperties;

public class DebugUI
{
    private Context _context = null;
    private RelativeLayout _relativeLayout = null;
    /**
     * Side length of the square buttons, in pixels. LayoutParams width, height and margins are raw
     * pixels, not density-independent units.
     */
    private final int butonSize = 150;
    /**
     * Horizontal gap between the close button and the revoke button. With a size of 150, the
     * revoke button starts at 150 + 100 = 250 pixels from the left.
     */
    private final int butonSpacing = 100;

    /**
     * Each of these fields is null whenever its button is not in the layout, and removeAllButtons
     * depends on that.
     */
    private Button openCloseButton = null;
    private Button revokeAllPurchasedIAPsButton = null;

    /**
     * Starts in the closed state, so the only thing added to the layout is the invisible opener.
     */
    public DebugUI(Context context, RelativeLayout relativeLayout)
    {
        _context = context;
        _relativeLayout = relativeLayout;
        layout(false);
    }

    public static Boolean isDebugUIEnabled()
    {
        return AppProperties.getInstance().isDebugUIEnabled();
    }

    public static void showIfDebugUIEnabled(Context context, RelativeLayout relativeLayout)
    {
        if (isDebugUIEnabled())
        {
            new DebugUI(context, relativeLayout);
        }
    }

    /**
     * Removes only the two views this object tracks and nulls the fields afterward. A second call
     * does nothing, and other children of the layout are left in place.
     */
    void removeAllButtons()
    {
        // Wouldn't be nice if we could loop through the relative layout and remove them...
        if (openCloseButton != null)
            _relativeLayout.removeView(openCloseButton);
        openCloseButton = null;

        if (revokeAllPurchasedIAPsButton != null)
            _relativeLayout.removeView(revokeAllPurchasedIAPsButton);
        revokeAllPurchasedIAPsButton = null;
    }

    /**
     * Rebuilds from scratch on every call, so repeated toggling never stacks duplicate buttons.
     * The open state adds a 150x150 close button at the bottom-left and a 600x150 revoke button
     * 250 pixels to its right, both aligned to the parent's bottom edge.
     */
    void layout(Boolean open)
    {
        removeAllButtons();

        if (open)
        {
            openCloseButton = new Button(_context);
            openCloseButton.setText("X");
            openCloseButton.setBackgroundColor(0xff00ff00);
            openCloseButton.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = butonSize;
            layoutParams.height = butonSize;
            openCloseButton.setLayoutParams(layoutParams); //causes layout update
            _relativeLayout.addView(openCloseButton);
            openCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPressed();
                }
            });

            revokeAllPurchasedIAPsButton = new Button(_context);
            revokeAllPurchasedIAPsButton.setText("Revoke IAPs");
            revokeAllPurchasedIAPsButton.setBackgroundColor(0xffff0000);
            revokeAllPurchasedIAPsButton.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams revokeButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            revokeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            revokeButtonLayoutParams.leftMargin = butonSize + butonSpacing;
            revokeButtonLayoutParams.topMargin = 0;
            // Four button sizes wide, 150 * 4 = 600 pixels, so the label has room.
            revokeButtonLayoutParams.width = butonSize * 4;
            revokeButtonLayoutParams.height = butonSize;
            revokeAllPurchasedIAPsButton.setLayoutParams(revokeButtonLayoutParams); //causes layout update
            _relativeLayout.addView(revokeAllPurchasedIAPsButton);
            revokeAllPurchasedIAPsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    revokeAllPurchasedIAPsPressed();
                }
            });
        }
        else
        {
            openCloseButton = new Button(_context);
            // An alpha of zero makes the opener invisible while it still takes taps in the same
            // 150x150 corner that the close button covers when open.
            openCloseButton.setBackgroundColor(0x00000000);
            openCloseButton.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = butonSize;
            layoutParams.height = butonSize;
            openCloseButton.setLayoutParams(layoutParams); //causes layout update
            _relativeLayout.addView(openCloseButton);
            openCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPressed();
                }
            });
        }
    }

    /**
     * Collapses the overlay after revoking, which returns it to the invisible opener.
     */
    void revokeAllPurchasedIAPsPressed()
    {
        IAPFacade.getInstance().revokeAllPurchasedIAPs();
        layout(false);
    }

    void openPressed()
    {
        layout(true);
    }

    void cancelPressed()
    {
        layout(false);
    }

}
