package com.garvevo.chtrasschilat;

import android.widget.AdapterView;

/**
 * ActionBarListDashboardActivity is the DashboardActivity based variant of a list whose items react to clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
