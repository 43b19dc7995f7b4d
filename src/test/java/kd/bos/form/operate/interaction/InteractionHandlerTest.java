/*
 * Tests how InteractionHandler turns an operation's interaction request into a confirm box or a
 * custom modal form on a stub view. It checks how the answer is merged into the option's
 * interactionconfirmresult JSON, keyed by sponsor, before the operation reruns. Request is a
 * minimal request whose sponsor is fixed and whose info list and showMessage flag the tests
 * inspect. The tests cover a confirm with rerun, the fatal-error path once an answer exists, a
 * custom form answer and a close without one, and warnings coming from validation.
 */
package kd.bos.form.operate.interaction;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.interaction.IInteractionRequest;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.stub.StubFormView;

class InteractionHandlerTest {

	/**
	 * showMessage starts true; the handler sets it false when it shows the messages itself in a
	 * confirm.
	 */
	static class Request implements IInteractionRequest {
		InteractionContext context;
		List<IOperateInfo> infos = new ArrayList<>();
		boolean showMessage = true;

		public InteractionContext getInteractionContext() {
			return context;
		}

		/**
		 * The fixed sponsor is the key under which the answer is stored in
		 * interactionconfirmresult and in the page cache.
		 */
		public String getSponsor() {
			return "credit";
		}

		public List<IOperateInfo> getAllErrorOrValidateInfo() {
			return infos;
		}

		public void addErrorInfo(OperateErrorInfo errorInfo) {
			infos.add(errorInfo);
		}

		public void setShowMessage(boolean showMessage) {
			this.showMessage = showMessage;
		}
	}

	private StubFormView view;

	@BeforeEach
	void setUp() {
		view = new StubFormView("demo_bill");
	}

	private static OperateErrorInfo info(ErrorLevel level, String message) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setLevel(level);
		info.setMessage(message);
		return info;
	}

	/**
	 * Each message becomes a Warning in the context's custom infos; a null formId leads to a plain
	 * confirm, a form id to that form shown modally.
	 */
	private static Request interaction(String formId, String... messages) {
		Request request = new Request();
		request.context = new InteractionContext();
		request.context.setSimpleMessage("over the credit limit");
		request.context.setCustShowFormId(formId);
		for (String m : messages) {
			request.context.getCustOperateInfos().add(info(ErrorLevel.Warning, m));
		}
		return request;
	}

	@Test
	void confirmThenRerunWithTheAnswer() {
		Request request = interaction(null, "a", "b");
		// Two infos are numbered and joined with CRLF ("1. a\r\n2. b") in a YesNo confirm.
		InteractionHandler.doInteraction(view, request, OperateOption.create(), new ConfirmCallBackListener("submit", null));
		assertFalse(request.showMessage);
		StubFormView.Confirm confirm = view.getConfirms().get(0);
		assertEquals("1. a\r\n2. b", confirm.getMessage());
		assertEquals(MessageBoxOptions.YesNo, confirm.getOptions());

		// Answering Yes reruns the operation with {"credit":"Yes"} as the option's
		// interactionconfirmresult.
		view.answerConfirm(MessageBoxResult.Yes);
		OperateOption rerun = view.getOperations().get(0).getOption();
		assertEquals("{\"credit\":\"Yes\"}", rerun.getVariableValue("interactionconfirmresult", null));

		// the sponsor has answered: no new interaction, the request gets the context's message as a fatal error
		Request again = interaction(null, "a");
		// The rerun option already holds credit's answer, so no new confirm is shown, and the
		// context's simple message is added to the request as a FatalError.
		InteractionHandler.doInteraction(view, again, rerun, new ConfirmCallBackListener("submit", null));
		assertEquals(1, view.getConfirms().size());
		assertEquals(ErrorLevel.FatalError, ((OperateErrorInfo) again.infos.get(0)).getLevel());
		assertEquals("over the credit limit", again.infos.get(0).getMessage());
		// three answers already given: the same
		Request third = interaction(null, "a");
		OperateOption answered = OperateOption.create();
		// Three answers from other sponsors, none from credit, also lead to the single error info
		// without a new interaction.
		answered.setVariableValue("interactionconfirmresult", "{\"x\":\"Yes\",\"y\":\"Yes\",\"z\":\"Yes\"}");
		InteractionHandler.doInteraction(view, third, answered, new ConfirmCallBackListener("submit", null));
		assertEquals(1, third.infos.size());

	}

	@Test
	void customFormAnswerRerunsTheOperation() {
		Request request = interaction("my_confirm");
		request.context.getCustShowParameter().put("limit", 100);
		ConfirmCallBackListener callBack = new ConfirmCallBackListener("submit", null);
		// An earlier answer in the callback's operate option is kept, and credit's answer is
		// appended after it in the rerun JSON.
		callBack.getOperateOption().put("interactionconfirmresult", "{\"other\":\"Yes\"}");
		InteractionHandler.doInteraction(view, request, OperateOption.create(), callBack);
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("my_confirm", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertEquals(100, shown.getCustomParams().get("limit"));
		// The sponsor is kept in the page cache under "Interactionsponore" while the form is open
		// and removed once it closes.
		assertEquals("credit", view.getPageCache().get("Interactionsponore"));

		// Closing with return data "ok" reruns "submit" and records "ok" as credit's answer.
		view.closeForm(shown, "ok");
		assertEquals("submit", view.getOperations().get(0).getOperateKey());
		assertEquals("{\"other\":\"Yes\",\"credit\":\"ok\"}",
				view.getOperations().get(0).getOption().getVariableValue("interactionconfirmresult", null));
		assertNull(view.getPageCache().get("Interactionsponore"));

		// closed without an answer: nothing runs
		InteractionHandler.doInteraction(view, interaction("my_confirm"), OperateOption.create(),
				new ConfirmCallBackListener("submit", null));
		// Null return data reruns nothing, so the operation count stays at 1.
		view.closeForm(view.getShownForms().get(1), null);
		assertEquals(1, view.getOperations().size());
	}

	@Test
	void validateWarningsAreConfirmed() {
		Request request = new Request();
		request.infos = Arrays.asList(info(ErrorLevel.Warning, "w1"), info(ErrorLevel.Warning, "w2"));
		// A null callback takes the validation-info path: the warnings themselves are confirmed
		// and showMessage is turned off.
		InteractionHandler.doInteraction(view, request, OperateOption.create(), null);
		assertEquals("1. w1\r\n2. w2", view.getConfirms().get(0).getMessage());
		assertFalse(request.showMessage);

		request.infos = Arrays.asList(info(ErrorLevel.Warning, "a warning longer than twenty"));
		InteractionHandler.doInteraction(view, request, OperateOption.create(), null);
		// A single long warning is the confirm body, unnumbered.
		assertEquals("a warning longer than twenty", view.getConfirms().get(1).getMessage());

		request.infos = Arrays.asList(info(ErrorLevel.Warning, "short"));
		InteractionHandler.doInteraction(view, request, OperateOption.create(), null);
		// A single short warning moves into the title with a fixed suffix, and the body is null.
		assertEquals("short, 是否继续？", view.getConfirms().get(2).getTitle());
		assertNull(view.getConfirms().get(2).getMessage());

		// an error among the warnings: no confirm, the messages stay shown
		Request mixed = new Request();
		// An Error among the warnings stops the confirm: the count stays 3 and showMessage stays
		// true.
		mixed.infos = Arrays.asList(info(ErrorLevel.Warning, "w"), info(ErrorLevel.Error, "e"));
		InteractionHandler.doInteraction(view, mixed, OperateOption.create(), null);
		assertEquals(3, view.getConfirms().size());
		assertTrue(mixed.showMessage);
	}
}
