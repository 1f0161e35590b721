package androidx.savedstate;

public final class R {
    private R() {}

    public static final class id {
        public static int view_tree_saved_state_registry_owner = 2131296770;

        private id() {}
    }
}
