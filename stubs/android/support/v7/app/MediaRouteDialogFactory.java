// Stand-in for the support mediarouter library's MediaRouteDialogFactory (the mediarouter-v7 AAR is
// not available here): a plain factory object a MediaRouteButton holds; not the real library.
package android.support.v7.app;

public class MediaRouteDialogFactory {
    public MediaRouteDialogFactory() {
    }
}
