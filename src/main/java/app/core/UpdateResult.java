package app.core;

/** 不带版本信息的两种探测结果哨兵。 */
public final class UpdateResult extends UpdateOutcome {

    /** 全部镜像探测完毕（由最后一个完成的任务入队）。 */
    public static final UpdateResult finished = new UpdateResult();

    /** 该镜像的线上版本不比本机新。 */
    public static final UpdateResult noUpdate = new UpdateResult();
}
