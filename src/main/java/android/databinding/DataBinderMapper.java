package android.databinding;

/**
 * What the data-binding compiler generates into the app beside its bindings: the runtime reads the
 * app's minimum SDK from here.
 */
class DataBinderMapper {
    /**
     * The runtime takes this as the app's minimum SDK level, API 16.
     */
    static final int TARGET_MIN_SDK = 16;
}
