/*
 * Decides how a user is asked to confirm when an operation raises an interaction request. A
 * request with an interaction context opens a custom prompt only while its sponsor is unrecorded
 * and fewer than three confirmations exist; otherwise the request falls back to a yes/no prompt
 * built from its warnings. Confirmations travel as JSON in the operate option under
 * "interactionconfirmresult". A custom prompt either shows a standard yes/no confirm of the listed
 * messages or opens the configured form modally, after saving the serialized callback and the
 * sponsor in the page cache.
 */
package kd.bos.form.operate.interaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.IInteractionRequest;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;

public class InteractionHandler {

  /**
   * Resource project used for the localized prompt titles.
   */
  private final static String BOS_FORM_METADATA = "bos-form-metadata";

  /**
   *
   * @param view 交互发起页面
   * @param interactionRequest 交互请求
   * @param option 操作选项
   * @param callBack  确认后的回调
   */
  public static void doInteraction(IFormView view, IInteractionRequest interactionRequest, OperateOption option, ConfirmCallBackListener callBack) {
    // 验证提交不需要打开交互页面，只有自定义提交需要打开交互页面
    if (isCustInteraction(interactionRequest, option)){
      doCustomInteraction(view, interactionRequest, option, callBack);
    }else {
      doValidateInteraction(view, interactionRequest, callBack);
    }
  }

  private static boolean isCustInteraction(IInteractionRequest interactionRequest, OperateOption option){
    // Without a request or its context there is nothing custom to show, so the warning prompt is
    // used.
    if (interactionRequest == null || interactionRequest.getInteractionContext() == null) {
      return false;
    }
    InteractionConfirmResult confirmResult = getConfirmResult(option);
    // 只有第一次提交到交互才需要打开确认页面
    if (confirmResult.getResults().containsKey(interactionRequest.getSponsor())
        || confirmResult.getResults().size() >= 3) {
      // When this sponsor already has a recorded confirmation, or three or more are recorded, the
      // interaction becomes a fatal error carrying the context's simple message. For example, with
      // sponsors A and B recorded a new sponsor C still gets the prompt, but A again is turned
      // into an error.
      OperateErrorInfo errorInfo = new OperateErrorInfo();
      errorInfo.setLevel(ErrorLevel.FatalError);
      errorInfo.setMessage(interactionRequest.getInteractionContext().getSimpleMessage());
      interactionRequest.addErrorInfo(errorInfo);
      return false;
    }
    return true;
  }

  private static void doValidateInteraction(IFormView view, IInteractionRequest interactionRequest, ConfirmCallBackListener callBack) {
    List<String> warnMessages = new ArrayList<>();
    List<IOperateInfo> allOpInfo = interactionRequest.getAllErrorOrValidateInfo();
    for (IOperateInfo info:allOpInfo){
      if (info instanceof OperateErrorInfo){
        OperateErrorInfo errorInfo = (OperateErrorInfo) info;
        if (errorInfo.getLevel() == ErrorLevel.Warning) {
          warnMessages.add(errorInfo.getMessage());
        }
      }
    }

    // Prompts only when every collected info is a warning-level OperateErrorInfo; for example two
    // warnings plus one fatal error give sizes 3 and 2, so no prompt is shown.
    if (warnMessages.isEmpty() || allOpInfo.size() != warnMessages.size()) {
      return;
    }

    // Suppresses the usual message display because the confirm box shows the warnings instead.
    interactionRequest.setShowMessage(false);

    if (warnMessages.size() > 1) {

      int size = warnMessages.size();

      List<String> messagesWithNumber = new ArrayList<>(size);

      for (int i = 0; i < size; i++) {

        // Numbers the warnings from one, so the body reads "1. first" then "2. second" on separate
        // lines.
        messagesWithNumber.add(String.format("%d. %s", (i + 1), warnMessages.get(i)));

      }

      String title = ResManager.loadKDString("有警告消息需要您确认，是否继续？", "InteractionHandler_1", BOS_FORM_METADATA);
      view.showConfirm(title, StringUtils.join(messagesWithNumber.toArray(), "\r\n"), MessageBoxOptions.YesNo,
          ConfirmTypes.Default, callBack);

    } else if (warnMessages.get(0).length() > 20) {

      String title = ResManager.loadKDString("有警告消息需要您确认，是否继续？", "InteractionHandler_1", BOS_FORM_METADATA);
      // A single warning longer than 20 characters goes in the body under a generic title; a
      // shorter one is folded into the title itself.
      view.showConfirm(title, warnMessages.get(0), MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);

    } else {

      String title = String.format(
          ResManager.loadKDString("%s, 是否继续？", "InteractionHandler_2",
              BOS_FORM_METADATA),
          warnMessages.get(0));

      view.showConfirm(title, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);

    }

  }

  private static void doCustomInteraction(IFormView view, IInteractionRequest interactionRequest, OperateOption option, ConfirmCallBackListener callBack) {
    // 显示交互页面
    if (StringUtils.isBlank(interactionRequest.getInteractionContext().getCustShowFormId())){
      // 标准交互逻辑
      showStandardInteractionForm(view, interactionRequest, option, callBack);
    }else {
      // 自定义交互逻辑
      showCustInteractionForm(view, interactionRequest, callBack);
    }
  }

  private static void showStandardInteractionForm(IFormView view, IInteractionRequest interactionRequest, OperateOption option, ConfirmCallBackListener callBack) {
    List<String> warnMessages = new ArrayList<>(10);
    List<OperateErrorInfo> infos = interactionRequest.getInteractionContext().getCustOperateInfos();
    int size = infos.size();

    for (int i = 0; i < size; i++) {
      // Numbering also applies to a lone message, so one message "X" yields the title "1. X"
      // followed by the localized continue question.
      warnMessages.add(String.format("%d. %s", (i + 1), infos.get(i).getMessage()));
    }

    // With no messages it returns before suppressing the request's own message display.
    if (warnMessages.isEmpty()) {
      return;
    }
    interactionRequest.setShowMessage(false);

    InteractionConfirmResult confirmResult = getConfirmResult(option);
    // 预先将确认结果存入回调的操作选项中
    confirmResult.put(interactionRequest.getSponsor(), MessageBoxResult.Yes.name());
    callBack.getOperateOption().put("interactionconfirmresult",confirmResult.toJsonString());

    if (warnMessages.size() > 1) {
      String title = ResManager.loadKDString("有多条信息需要您确认，是否继续？", "InteractionHandler_0", BOS_FORM_METADATA);
      view.showConfirm(title, StringUtils.join(warnMessages.toArray(), "\r\n"), MessageBoxOptions.YesNo,
              ConfirmTypes.Default, callBack);
    } else {
      String title = String.format(
              ResManager.loadKDString("%s, 是否继续？", "InteractionHandler_2",
                      BOS_FORM_METADATA),
              warnMessages.get(0));
      view.showConfirm(title, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
    }

  }

  private static void showCustInteractionForm(IFormView view, IInteractionRequest interactionRequest, ConfirmCallBackListener callBack) {
    interactionRequest.setShowMessage(false);

    // Stores the serialized callback and the sponsor together in one page cache put.
    IPageCache cache = view.getService(IPageCache.class);
    Map<String, String> cacheValue = new HashMap<>();
    // 回调对象序列化后存入页面缓存
    cacheValue.put("ConfirmCallBackListener.interactionhandler", SerializationUtils.toJsonString(callBack));
    cacheValue.put("Interactionsponore",interactionRequest.getSponsor());
    cache.put(cacheValue);

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(interactionRequest.getInteractionContext().getCustShowFormId());
    showParameter.getCustomParams().putAll(interactionRequest.getInteractionContext().getCustShowParameter());
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    // The close callback's action id "interactionhandler" matches the suffix of the cache key
    // holding the serialized callback.
    CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.operate.interaction.InteractionCallBackHandler",
        "interactionhandler");
    showParameter.setCloseCallBack(closeCallBack);
    view.showForm(showParameter);
  }

  private static InteractionConfirmResult getConfirmResult(OperateOption option){
    // Passes null to the parser when the option has no recorded confirmations.
    String json = option.getVariableValue("interactionconfirmresult",null);
    return InteractionConfirmResult.fromJsonString(json);
  }
}
