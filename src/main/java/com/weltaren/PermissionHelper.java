package com.weltaren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltaren.util.ScreenUtils;

/**
 * Helpers that check and request runtime permissions, showing an explanation dialog first whenever
 * the platform says a rationale is due.
 */
public class PermissionHelper
{
    /**
     * Each constant holds the manifest permission string, the request code handed to
     * requestPermissions, and the text shown in the rationale dialog. Request codes must stay
     * distinct and non-negative so results can be told apart in onRequestPermissionsResult.
     */
    protected enum AppPermission
    {
        INTERNET("android.permission.INTERNET", 0, "This permission is used to send and receive network traffic."),
        ACCESS_NETWORK_STATE("android.permission.ACCESS_NETWORK_STATE", 1, "This permission is used to check if network connectivity is a available."),
        ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION", 2, "This permission is used to serve ads based on the country you're in."),
        ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION", 4, "This permission is used to serve ads based on the country you're in."),
        WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE", 3, "This permission is used to allow app offers from outside Google Play.");

        private String permissionString;
        private String description;
        private int requestCode;

        AppPermission(String officialPermission, int permissionRequestCode, String description)
        {
            permissionString = officialPermission;
            requestCode = permissionRequestCode;
            this.description = description;
        }

        protected String getPermissionString()
        {
            return permissionString;
        }

        protected String getDescription()
        {
            return description;
        }

        protected int getRequestCode()
        {
            return requestCode;
        }
    }

    /**
      * Requests one permission within the given Activity if it isn't granted yet
      *
      * @param activity
      *     The target Activity to request the permission for
      * @param permission
      *     The Permission to be asked for
      */
    protected static void requestPermissionIfNeeded(final Activity activity, final AppPermission permission)
    {
        // Only ask if the permission isn't granted yet
        if(!isPermissionGranted(activity, permission))
        {
            // We know permission is not granted, now we check if we
            // should show a rationale message for this permission
            if(shouldShowRationale(activity, permission))
            {
                // Yes we should, show the rationale dialog and request once it's accepted
                showRationaleDialog(activity, permission, new OnClickListener()
                {
                    // The system prompt is opened only after the user presses OK in the rationale
                    // dialog. The dialog cannot be cancelled, so that button is the only way to
                    // close it.
                    @Override
                    public void onClick(View v)
                    {
                        requestPermission(activity, permission);
                    }
                });
            }
            else
            {
                // No need to show a rationale, request right away
                requestPermission(activity, permission);
            }
        }
    }

    /**
      * Requests the coarse and fine location permissions if coarse location isn't granted yet
      *
      * @param activity
      *     The target Activity to request the permission(s) for it
      */
    protected static void requestLocationPermissions(final Activity activity)
    {
        // Request COARSE_LOCATION first
        if(!isPermissionGranted(activity, AppPermission.ACCESS_COARSE_LOCATION))
        {
            // Both location permissions are checked only while coarse location is missing. If
            // coarse is already granted, fine location is never asked for here. Without a
            // rationale to show, both go in one request, since a second request made while the
            // first is pending is dropped. Otherwise each call can show its own dialog or prompt.
            if (!shouldShowRationale(activity, AppPermission.ACCESS_COARSE_LOCATION)
                    && !shouldShowRationale(activity, AppPermission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity, new String[] { AppPermission.ACCESS_COARSE_LOCATION.getPermissionString(),
                        AppPermission.ACCESS_FINE_LOCATION.getPermissionString() }, AppPermission.ACCESS_COARSE_LOCATION.getRequestCode());
            } else {
                requestPermissionIfNeeded(activity, AppPermission.ACCESS_COARSE_LOCATION);
                requestPermissionIfNeeded(activity, AppPermission.ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
      * Check if Permission given in <code>permission</code> parameter has been granted or not
      *
      * @param permission
      *     The Permission to check whether has been granted to app or not
      * @return
      *     true if already granted, false otherwise
      */
    protected static boolean isPermissionGranted(final Context context, final AppPermission permission)
    {
        // ContextCompat also covers platform versions where permissions are granted at install
        // time.
        return ContextCompat.checkSelfPermission(context, permission.getPermissionString()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
      * Check if app should show a rationale message for the given permission within current Activity context
      *
      * @param activity
      *     The Activity to check the rationale state in
      * @param permission
      *     The Permission that user needs to understand why it is needed
      */
    private static boolean shouldShowRationale(final Activity activity, final AppPermission permission)
    {
        // The platform returns true only after the user has denied the permission at least once
        // without choosing not to be asked again. It returns false on the first request and after
        // a permanent denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionString());
    }

    /**
      * Asks the system to request the given permission
      *
      * @param activity
      *     The Activity to request permission for it
      * @param permission
      *     The Permission to be asked for
      */
    private static void requestPermission(final Activity activity, final AppPermission permission)
    {
        // This call does not block. The result goes to the Activity's onRequestPermissionsResult
        // with this request code, not to this class.
        ActivityCompat.requestPermissions(activity, new String[] { permission.getPermissionString() }, permission.getRequestCode());
    }

    /**
      * Shows a custom dialog for permission explanation purpose
      *
      * @param activity
      *     The Activity to show the dialog for
      * @param permission
      *     The Permission that user needs to understand
      * @param clickListener
      *     The Callback to invoke when user presses the dialog's button
      */
    private static void showRationaleDialog(final Activity activity, final AppPermission permission, final OnClickListener clickListener)
    {
        // Creates the dialog over current Activity instance
        final Dialog permissionDialog = new Dialog(activity);
        // Creates the actual dialog layout that user sees on screen
        LinearLayout permissionDialogContent = buildRationaleLayout(activity, permissionDialog, permission, clickListener);

        // Hide the dialog's title bar
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Simply add all created views from above to dialog content
        permissionDialog.setContentView(permissionDialogContent);
        // Get and set the required dialog attributes
        LayoutParams lPs = permissionDialog.getWindow().getAttributes();
        lPs.width = ScreenUtils.scaleToPixels(0.7f);
        lPs.height = ScreenUtils.scaleToPixels(0.7f);

        // Apply the attributes, make the background transparent and show it up
        permissionDialog.getWindow().setAttributes(lPs);
        // The window background is transparent so only the layout's own background colour shows,
        // without the default dialog frame.
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches are ignored, so the OK button is the only way out and
        // it always leads to the request.
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
      * A helper method to build the actual dialog content separately
      *
      * @param activity
      *     The Activity to attach this dialog to its context
      * @param permissionDialog
      *     The Dialog that owns these views, so we can dismiss it ourself
      * @param permission
      *     The Permission to be displayed to explain its purpose to user
      * @param originalClickListener
      *     The Callback to invoke after the dialog is dismissed by the button
      * @return
      *     The fully built-up dialog content layout
      */
    private static LinearLayout buildRationaleLayout(final Activity activity, final Dialog permissionDialog, final AppPermission permission, final OnClickListener originalClickListener)
    {
        // Colours are ARGB. An alpha of 0xea is 234 of 255, so the background is about 92% opaque.
        final int DIALOG_BG_COLOR = 0xeafafafa;
        final int DIALOG_TITLE_TEXT_COLOR = 0xff101010;
        final int DIALOG_DESCRIPTION_TEXT_COLOR = 0xff009688;
        final float DIALOG_TITLE_TEXT_SIZE_SP = 18.0f;
        final float DIALOG_PERMISSION_TEXT_SIZE_SP = 12.0f;
        final float DIALOG_DESCRIPTION_TEXT_SIZE_SP = 16.0f;
        final float ACTION_BUTTON_TEXT_SIZE_SP = 18.0f;
        // 15dp is converted to pixels once and reused for the padding and margins. The
        // description's bottom margin is twice this, 30dp.
        final int ALL_DA_SPACING = (int) ScreenUtils.dpToPx(activity, 15f);

        ScreenUtils.updateDisplayMetrics(activity);

        LinearLayout permissionDialogContent = new LinearLayout(activity);
        FrameLayout.LayoutParams permissionDialogContentLPs = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        permissionDialogContent.setLayoutParams(permissionDialogContentLPs);
        permissionDialogContent.setBackgroundColor(DIALOG_BG_COLOR);
        permissionDialogContent.setOrientation(LinearLayout.VERTICAL);
        permissionDialogContent.setPadding(ALL_DA_SPACING, ALL_DA_SPACING, ALL_DA_SPACING, ALL_DA_SPACING);

        TextView permissionTitle = new TextView(activity);
        // A height of 0 with a weight splits the leftover height by weight. The weights are 0.4,
        // 0.6, 1 and 0.7, totalling 2.7, so the title gets about 15% of the space.
        LinearLayout.LayoutParams permissionTitleLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        permissionTitleLPs.weight = 0.4f;
        permissionTitleLPs.bottomMargin = ALL_DA_SPACING;
        permissionTitle.setLayoutParams(permissionTitleLPs);
        permissionTitle.setTextColor(DIALOG_TITLE_TEXT_COLOR);
        permissionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DIALOG_TITLE_TEXT_SIZE_SP);
        permissionTitle.setText("Permission explained: ");
        permissionTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView permissionName = new TextView(activity);
        LinearLayout.LayoutParams permissionNameLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        permissionNameLPs.weight = 0.6f;
        permissionNameLPs.bottomMargin = ALL_DA_SPACING;
        permissionName.setLayoutParams(permissionNameLPs);
        permissionName.setTextColor(DIALOG_TITLE_TEXT_COLOR);
        permissionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DIALOG_PERMISSION_TEXT_SIZE_SP);
        // This shows the enum constant name, such as ACCESS_FINE_LOCATION, rather than the
        // manifest permission string.
        permissionName.setText(permission.name());
        permissionName.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView permissionDescription = new TextView(activity);
        LinearLayout.LayoutParams permissionDescriptionLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        permissionDescriptionLPs.weight = 1f;
        permissionDescriptionLPs.bottomMargin = ALL_DA_SPACING * 2;
        permissionDescription.setLayoutParams(permissionDescriptionLPs);
        permissionDescription.setTextColor(DIALOG_DESCRIPTION_TEXT_COLOR);
        permissionDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, DIALOG_DESCRIPTION_TEXT_SIZE_SP);
        permissionDescription.setText(permission.getDescription());
        permissionDescription.setGravity(Gravity.CENTER_HORIZONTAL);

        Button actionButton = new Button(activity);
        actionButton.setText("OK");
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, ACTION_BUTTON_TEXT_SIZE_SP);
        actionButton.setTextColor(DIALOG_DESCRIPTION_TEXT_COLOR);
        LinearLayout.LayoutParams okButtonLPs = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        okButtonLPs.weight = 0.7f;
        // The button has wrap-content width and sits at the top right of its weighted slot.
        okButtonLPs.gravity = Gravity.TOP | Gravity.RIGHT;
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setLayoutParams(okButtonLPs);
        actionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before the caller's listener runs, so the system prompt
                // does not open over it.
                permissionDialog.dismiss();
                originalClickListener.onClick(v);
            }
        });

        // Views are stacked top to bottom in the order they are added.
        permissionDialogContent.addView(permissionTitle);
        permissionDialogContent.addView(permissionName);
        permissionDialogContent.addView(permissionDescription);
        permissionDialogContent.addView(actionButton);

        return permissionDialogContent;
    }

    /**
      * Checks whether the calling process or this app holds the given permission
      *
      * @param context
      *     An Android <code>Context</code> instance to check whether Permission is granted or denied
      * @param permissionString
      *     The Permission string you wanna to check its status
      * @return
      *     <code>true</code> if given permission is granted, <code>false</code> if it's denied
      */
    public static boolean isPermissionStringGranted(Context context, String permissionString)
    {
        // This takes a raw permission string, so it also works for permissions outside
        // AppPermission. During an IPC call it also accepts a permission held by the caller, not
        // only by this app.
        int res = context.checkCallingOrSelfPermission(permissionString);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
}
