package app.core;

/** 一次更新探测的结果：[UpdateAvailable]，或 [UpdateResult] 的两个哨兵（finished / noUpdate）。 */
public abstract class UpdateOutcome {
}
