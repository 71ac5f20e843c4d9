/*
 * Hands out advice texts from string resources at random, drawing each number once until all have
 * been used, after which the pool refills.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ralvilia.ipuke.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdviceCollection {

    private Random mRandom;
    private List<Integer> mAllIndexes;
    private List<Integer> mAvailableIndexes;

    public AdviceCollection() {
        mRandom = new Random();
    }

    private int getIndex(Context context) {
        // The count is read from resources on each call; the pool holds the numbers 1 to that
        // count to match advice_1 upward, and it is refilled only once it is empty.
        int adviceCount = context.getResources().getInteger(R.integer.advice_count);

        if (mAvailableIndexes == null) {
            mAvailableIndexes = new ArrayList<>();
        }

        if (mAvailableIndexes.size() == 0) {
            for (int i = 0; i < adviceCount; ++i) {
                Log.d("SpecialCards", "Creating special card index: " + i);
                mAvailableIndexes.add(i + 1);
            }
        }
        return mAvailableIndexes.remove(mRandom.nextInt(mAvailableIndexes.size()));

    }

    public AdviceItem pickAdvice(Context context) {
        AdviceItem advice = null;
        try {
            int index = getIndex(context);
            // A missing advice_N resource gives id 0, and getString then throws NotFoundException,
            // so the method returns null.
            int adviceID = context.getResources().getIdentifier("advice_" + index, "string", context.getPackageName());

            advice = new AdviceItem();
            advice.setAdviceId(index);
            advice.setText(context.getString(adviceID));
        }
        catch (Resources.NotFoundException e) {
            advice = null;
        }
        return advice;
    }

}
