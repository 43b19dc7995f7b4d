package kd.bos.form.operate;

import java.util.List;

/**
 * 提供排它锁调用服务：用于当前锁表单请求排它锁，只有请求到排它锁才能操作；
 */
public interface IFormMutexService {

  /**
   * 当前锁表单请求排它锁,同时可指定分组,默认分组为id
   * @param formId 请求锁的表单id
   * @param pks 单据主键
   * @param groupId 分组id
   * @param allowIntent 是否允许加锁意向
   * @return 锁申请结果
   */
  MutexResult require(String formId, Object pks, String groupId, boolean allowIntent);
  
  /**
   * 当前锁表单释放锁
   * @return 释放结果
   */
  MutexResult releaseMutex();
  
  
  /**
   * 获取分组id,如果未指定,则获取默认.
   * @param formId 实体的主formid,如果billform,那么取entity.
   * @param entityId 实体id
   * @return 分组id
   */
  public String getMutexGroupId(String formId, String entityId);
  
  /**
   * 表单尝试获取意向锁
   * @param formId 表单id
   * @param pks 操作单据的pks
   * @return 意向锁申请结果
   */
  IntentMutexResult requireIntent(String formId, Object pks);
  
  /**
   * 当前锁表单释放意向锁
   * @param formId 当前表单id
   * @return 释放结果
   */
  IntentMutexResult releaseIntent(String formId);


  /**
   * 申请互斥锁，销毁其他单据
   * @param formId 表单Id
   * @param pks pk数组对象
   * @param groupId 分组Id
   * @param destroy 是否销毁
   */
  MutexResult destoryLockingPage(String formId, Object pks, String groupId, boolean destroy);


  /**
   * 申请互斥锁，销毁其他单据
   * @param formId 表单Id
   * @param pks pk数组对象
   * @param groupId 分组Id
   * @param destroy 是否销毁
   * @param extraKeys 额外需销毁的单据ID
   */
  MutexResult destoryLockingPage(String formId, Object pks, String groupId, boolean destroy,List<String> extraKeys);

}
