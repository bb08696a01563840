package software.fensario.xmiui;

/** ids[n] is the id of a dimen resource of n dp. */
public final class DimenIds {
    /**
     * Size 91 covers 0 to 90. An index that is not set holds 0, which is no resource id.
     */
    public static final int[] ids = new int[91];

    static {
        ids[12] = R.dimen.dp12;
        ids[60] = R.dimen.dp60;
        ids[78] = R.dimen.dp78;
        ids[90] = R.dimen.dp90;
    }
}
