package com.garvevo.chtrasschilat;

/**
 * DashboardActivity is the base of the screens reached from the app's dashboard.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
