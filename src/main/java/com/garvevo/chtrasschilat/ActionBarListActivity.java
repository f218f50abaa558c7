package com.garvevo.chtrasschilat;

import android.widget.AdapterView;

/**
 * ActionBarListActivity is the base activity for lists whose items react to clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
