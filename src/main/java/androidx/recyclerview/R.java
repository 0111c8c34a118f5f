package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 2130903596;

    public static int fastScrollHorizontalThumbDrawable = 2130903597;

    public static int fastScrollHorizontalTrackDrawable = 2130903598;

    public static int fastScrollVerticalThumbDrawable = 2130903599;

    public static int fastScrollVerticalTrackDrawable = 2130903600;

    public static int layoutManager = 2130903792;

    public static int recyclerViewStyle = 2130904137;

    public static int reverseLayout = 2130904143;

    public static int spanCount = 2130904224;

    public static int stackFromEnd = 2130904239;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131099796;

    public static int fastscroll_margin = 2131099797;

    public static int fastscroll_minimum_range = 2131099798;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2131099806;

    public static int item_touch_helper_swipe_escape_max_velocity = 2131099807;

    public static int item_touch_helper_swipe_escape_velocity = 2131099808;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131231230;

    private id() {}
  }

  public static final class styleable {
    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_android_orientation = 0;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#layoutManager}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * @attr name androidx.recyclerview:layoutManager
     */
    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#spanCount}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * @attr name androidx.recyclerview:spanCount
     */
    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    /**
     * Attributes that can be used with a RecyclerView.
     *
     * <p>Includes the following attributes:</p>
     *
     * <table>
     *   <colgroup align="left" />
     *   <colgroup align="left" />
     *   <tr><th>Attribute</th><th>Description</th></tr>
     *   <tr><td><code>{@link #RecyclerView_android_clipToPadding android:clipToPadding}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_android_descendantFocusability android:descendantFocusability}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_android_orientation android:orientation}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollEnabled androidx.recyclerview:fastScrollEnabled}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable androidx.recyclerview:fastScrollHorizontalThumbDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable androidx.recyclerview:fastScrollHorizontalTrackDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable androidx.recyclerview:fastScrollVerticalThumbDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable androidx.recyclerview:fastScrollVerticalTrackDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_layoutManager androidx.recyclerview:layoutManager}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_reverseLayout androidx.recyclerview:reverseLayout}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_spanCount androidx.recyclerview:spanCount}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_stackFromEnd androidx.recyclerview:stackFromEnd}</code></td><td></td></tr>
     * </table>
     *
     * @see #RecyclerView_android_clipToPadding
     * @see #RecyclerView_android_descendantFocusability
     * @see #RecyclerView_android_orientation
     * @see #RecyclerView_fastScrollEnabled
     * @see #RecyclerView_fastScrollHorizontalThumbDrawable
     * @see #RecyclerView_fastScrollHorizontalTrackDrawable
     * @see #RecyclerView_fastScrollVerticalThumbDrawable
     * @see #RecyclerView_fastScrollVerticalTrackDrawable
     * @see #RecyclerView_layoutManager
     * @see #RecyclerView_reverseLayout
     * @see #RecyclerView_spanCount
     * @see #RecyclerView_stackFromEnd
     */
    public static int[] RecyclerView = {
      0x010100c4, 0x010100eb, 0x010100f1, 0x7f03022c,
      0x7f03022d, 0x7f03022e, 0x7f03022f, 0x7f030230,
      0x7f0302f0, 0x7f03044f, 0x7f0304a0, 0x7f0304af
    };

    private styleable() {}
  }
}
