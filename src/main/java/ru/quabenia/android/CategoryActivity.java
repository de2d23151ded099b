/*
 * Lets the user pick a rubric from a tree stored in SQLite and returns the choice to the caller.
 * For each parent id the adapter calls getNodeLoader, which queries getRubricks and wraps the
 * cursor in a CategoryNodeLoader. The loader moves through rows with next and reads the child
 * count and id of the current row. Text typed in the search box goes to the adapter on every edit.
 * leafClick ends the activity with RESULT_OK, carrying the rubric's name and id.
 */
package ru.quabenia.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.BaseTextWatcher;
import ru.quabenia.android.stuff.TreeListAdapter;

public class CategoryActivity extends ListActivity {

    CategoryAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This ListActivity does not extend MainDependentActivity, so it finishes itself before
        // any layout is set when the environment is not ready.
        boolean env_ready = MainDependentActivity.continueStart();
        if (!env_ready) {
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.category);

        mListAdapter = new CategoryAdapter(getLayoutInflater());
        setListAdapter(mListAdapter);
        mListAdapter.setSearchString(null);

        EditText searchEdit = (EditText) findViewById(R.id.searchEdit);
        TextWatcher textWatcher = new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the adapter's search string follows each keystroke.
                mListAdapter.setSearchString(s.toString());
            }
        };
        searchEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mListAdapter.onClick(v, position);
    }

    class CategoryAdapter extends TreeListAdapter {

        final LayoutInflater mLayoutInflater;

        protected CategoryAdapter(LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
        }

        @Override
        protected TreeListAdapter.NodeLoader getNodeLoader(int idParent) {
            // the root level is requested with a null parent
            Integer idp = idParent != 0 ? Integer.valueOf(idParent) : null;
            // For example, idParent 12 queries getRubricks(12), while 0 queries getRubricks(null).
            try {
                SQLiteCursor sqc = ApplicationContext.getSearchClass().getRubricks(idp);
                return new CategoryNodeLoader(sqc);
            } catch (SQLiteException e) {
                throw new RuntimeException();
            }
        }

        /**
         * Returns the chosen leaf as an ACTION_PICK intent with "what_query" holding the name and
         * "category_id" the id, then closes the picker.
         */
        @Override
        protected boolean leafClick(int id, String name) {
            final Intent returnIntent = new Intent(Intent.ACTION_PICK);

            returnIntent.putExtra("what_query", name);
            returnIntent.putExtra("category_id", id);

            setResult(RESULT_OK, returnIntent);
            finish();

            return true;
        }

        @Override
        protected LayoutInflater getLayoutInflater() {
            return mLayoutInflater;
        }
    }

    /**
     * Reads the columns count, idf and name of the cursor's current row. childs and id refer to
     * the row reached by the last next call, so next must be called first; next returns null once
     * the cursor has no more rows.
     */
    static class CategoryNodeLoader implements TreeListAdapter.NodeLoader {

        final SQLiteCursor mCursor;

        public CategoryNodeLoader(SQLiteCursor cursor) {
            mCursor = cursor;
        }

        @Override
        public int childs() {
            try {
                // Checked SQLite errors are rethrown unchecked, since the NodeLoader methods
                // declare none.
                return mCursor.intValue("count");
            } catch (SQLiteException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int id() {
            try {
                return mCursor.intValue("idf");
            } catch (SQLiteException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {
            throw new RuntimeException();
        }

        @Override
        public String next() {
            if (mCursor.next())
                try {
                    return mCursor.stringValue("name");
                } catch (SQLiteException e) {
                    throw new RuntimeException(e);
                }
            return null;
        }

        @Override
        public void remove() {
            throw new RuntimeException();
        }
    }
}
