package libs.mjn.prettydialog;

/** Stand-in for the pretty dialog's click callback, used for the icon and each button. */
public interface PrettyDialogCallback {

    void onClick();
}
