package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes the system's searches (a typed or spoken query, or a picked search result) and hands them
 * to SingleActivity, which shows the results or the content.
 */
public class SearchResultResolveActivity extends Activity {

    public static void startSearch(Context context, String query) {
        Intent intent = new Intent(context, SingleActivity.class)
                .setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, query);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, SingleActivity.class));
        finish();
    }
}
