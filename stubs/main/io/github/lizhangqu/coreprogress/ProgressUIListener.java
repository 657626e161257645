// Stand-in for io.github.lizhangqu:coreprogress, which no registry here serves: written from the app's calls alone.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {

    public void onUIProgressStart(long totalBytes) {
    }

    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onUIProgressFinish() {
    }
}
