// Stand-in for the Ciontek PayLib key-system choice (pos.paylib, a vendor jar with no public coordinates).
package pos.paylib.data;

public enum keySystem {
    MS_DES(0),
    DUKPT(1);

    private final int value;

    keySystem(int value) {
        this.value = value;
    }

    public int getkeySystem() {
        return value;
    }
}
