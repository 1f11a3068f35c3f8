// Stand-in for androidx.activity ComponentActivity.ReportFullyDrawnExecutorImpl (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package androidx.activity;

public class StandInReportFullyDrawnExecutorImpl {
    public Runnable runnable;
}
