/*
 * A date picker dialog that hides the platform's day spinner, so the user picks only a year and a
 * month.
 */
package com.example.asp.senqilin_app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * 月份选择对话框：隐藏日期选择器的“日”.
 */
public class MonPickerDialog extends DatePickerDialog {

    public MonPickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
        // An id of 0 means the system has no view named day, and a null view means this picker
        // lacks it; either way the day stays visible.
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        if (dayId != 0) {
            View day = getDatePicker().findViewById(dayId);
            if (day != null) {
                day.setVisibility(View.GONE);
            }
        }
    }
}
