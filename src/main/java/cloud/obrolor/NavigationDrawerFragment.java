/*
 * Builds the drawer's list of screens and passes each selection to the hosting activity. The list
 * is a single-choice ListView with one entry, the save screen title. onAttach takes the host as
 * the callback, onCreateView builds the list, and setUp records the drawer and its container and
 * then selects the current position. So setUp must run after both, and the activity receives
 * position 0 as soon as it calls it. selectItem is the one path for both taps and that first
 * selection.
 */
package cloud.obrolor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Navigation drawer of layout menu. It lists the app's screens and reports the selected position
 * to the activity, position 0 as soon as the drawer is set up.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // NavigationDrawerCallbacks, so a wrong host fails as soon as it attaches.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than inflated from a layout; with CHOICE_MODE_SINGLE, the
        // activated_1 rows show the checked entry highlighted.
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                new String[]{getString(R.string.title_save)}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId is looked up among the activity's views, so it must name the view inside
        // drawerLayout that holds this drawer; closeDrawer is later given that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        selectItem(mCurrentSelectedPosition);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
        // The callback runs last, after the row is checked and the drawer has been asked to close.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
