package net.nortavan.logpush;

/** Stores a tag's deletion as a pending change. */
final class SaveDeleteTagTask implements RichHandler.RetryableTask {
    private final LPDbAdapter db;
    private final String name;

    SaveDeleteTagTask(LPDbAdapter db, String name) {
        this.db = db;
        this.name = name;
    }

    @Override
    public void run() {
        db.saveDeletion(name);
    }
}
