package kd.bos.dataentity.entity;

/**
 * 支持批量初始化的对象：beginInit 与 endInit 之间设置的属性在 endInit 时统一生效。
 */
public interface ISupportInitialize {

	void beginInit();

	void endInit();

	/** 是否已完成初始化（不在 beginInit 与 endInit 之间）。 */
	boolean isInitialized();
}
