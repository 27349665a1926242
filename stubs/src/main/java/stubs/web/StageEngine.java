/* Stand-in for the DIF host framework: runs the project's stages (@StageDefinition classes) for the /page controller. */
package stubs.web;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.inject.Inject;

import net.sf.json.JSONSerializer;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.parameter.Rules;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IJSONResponseGrid;

final class StageEngine {

	private static Map<String, Class<?>> stages;

	private StageEngine() {}

	/** The stage class by simple name ignoring case, from the class-path directories; null if none. */
	static synchronized Class<?> find(String name) throws Exception {
		if (stages == null) {
			stages = new HashMap<String, Class<?>>();
			for (URL url : Collections.list(StageEngine.class.getClassLoader().getResources("")))
				if ("file".equals(url.getProtocol()))
					scan(new File(url.toURI()), "");
		}
		return stages.get(name.toLowerCase());
	}

	private static void scan(File file, String name) {
		if (file.isDirectory())
			for (File child : file.listFiles())
				scan(child, name.isEmpty() ? child.getName() : name + "." + child.getName());
		else if (name.endsWith(".class") && !name.contains("$"))
			try {
				Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, StageEngine.class.getClassLoader());
				if (c.isAnnotationPresent(StageDefinition.class))
					stages.put(c.getSimpleName().toLowerCase(), c);
			} catch (Throwable e) {
				// not loadable here: not a stage
			}
	}

	static void run(Class<?> stageClass, DIFContextImpl context, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Object stage = stageClass.getDeclaredConstructor().newInstance();
		ParameterErrors errors = new ParameterErrors();
		Map<String, String> messages = new HashMap<String, String>();
		InputStream in = stageClass.getResourceAsStream(stageClass.getSimpleName() + ".properties");
		if (in != null)
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				Properties props = new Properties();
				props.load(reader);
				for (String key : props.stringPropertyNames())
					messages.put(key, props.getProperty(key));
			}
		String form = (String) context.getRequest().getParameter("_formsubmitted");
		List<Field> parameters = new ArrayList<Field>();
		for (Class<?> c = stageClass; c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				Parameter p = f.getAnnotation(Parameter.class);
				if (f.isAnnotationPresent(Context.class))
					f.set(stage, context);
				else if (f.isAnnotationPresent(Inject.class))
					f.set(stage, DIFIoCRegistry.getRegistry().getImplementation(f.getType()));
				else if (f.isAnnotationPresent(InjectMessages.class))
					f.set(stage, messages);
				else if (f.isAnnotationPresent(InjectParameterErrors.class))
					f.set(stage, errors);
				else if (p != null) {
					parameters.add(f);
					Object value = context.getRequest().getParameter(f.getName());
					if (value == null && !p.defaultValue().isEmpty())
						value = p.defaultValue();
					else if (value == null && form != null && form.equals(p.linkToForm()) && f.getType() == Boolean.class)
						value = "false"; // an unchecked box of the submitted form
					f.set(stage, convert(value, f.getType()));
				}
			}
		String event = (String) context.getRequest().getParameter("_ajax");
		if (event != null) {
			Method m = method(stageClass, OnAJAX.class, event);
			if (m == null) {
				resp.sendError(404, "No AJAX event " + event);
				return;
			}
			Object answer = invoke(m, stage);
			Object json = answer instanceof IJSONResponseGrid ? ((IJSONResponseGrid) answer).getResponse(context) : ((IJSONResponseComboBox) answer).getResponse(context);
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().print(JSONSerializer.toJSON(json));
			return;
		}
		if (form != null) {
			validate(parameters, form, context, errors);
			Method m = method(stageClass, OnSubmit.class, form);
			if (!errors.hasErrors() && m != null)
				invoke(m, stage);
		}
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		Map<String, Object> sent = new HashMap<String, Object>();
		if (errors.hasErrors()) // a refused form shows the values sent
			for (Field f : parameters) {
				String raw = context.getRequest().getParameterRawValue(f.getName());
				sent.put(f.getName(), raw != null ? raw : f.get(stage));
			}
		Method execute = method(stageClass, Execute.class, null);
		if (execute != null)
			invoke(execute, stage);
		for (Field f : parameters)
			params.put(f.getName(), sent.containsKey(f.getName()) ? sent.get(f.getName()) : f.get(stage));
		req.setAttribute("stage", stage);
		req.setAttribute("params", params);
		req.setAttribute("errors", errors.getErrors());
		req.setAttribute("messages", messages);
		req.setAttribute("resultMessages", context.getResultMessages());
		req.getRequestDispatcher("/" + stageClass.getAnnotation(View.class).target()).forward(req, resp);
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		String s = value.toString().trim();
		try {
			if (type == Boolean.class)
				return "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s);
			if (type == Long.class)
				return Long.valueOf(s);
			if (type == Integer.class)
				return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null; // the constraints report it
		}
		return s;
	}

	/** Checks the form's parameters; a parameter named in a "dependent" rule is checked only when the rule's parameter holds one of its values. */
	private static void validate(List<Field> parameters, String form, DIFContextImpl context, ParameterErrors errors) {
		Map<String, List<Object[]>> dependent = new HashMap<String, List<Object[]>>();
		for (Field f : parameters) {
			List<Rule> rules = new ArrayList<Rule>();
			if (f.isAnnotationPresent(Rule.class))
				rules.add(f.getAnnotation(Rule.class));
			if (f.isAnnotationPresent(Rules.class))
				rules.addAll(Arrays.asList(f.getAnnotation(Rules.class).value()));
			for (Rule r : rules)
				if ("dependent".equals(r.ruleId()))
					for (String name : r.parameters().split(","))
						dependent.computeIfAbsent(name.trim(), k -> new ArrayList<Object[]>()).add(new Object[] {f.getName(), r.value().split(",")});
		}
		for (Field f : parameters) {
			Parameter p = f.getAnnotation(Parameter.class);
			if (!form.equals(p.linkToForm()) || !applies(f.getName(), dependent, context))
				continue;
			Object value = context.getRequest().getParameter(f.getName());
			String s = value == null ? "" : value.toString();
			for (String constraint : p.constraints().split(","))
				if (constraint.trim().equals("required") && s.trim().isEmpty())
					errors.addParameterError(f.getName(), "The field is required");
				else if (constraint.trim().startsWith("regex=") && value != null && !s.matches(constraint.trim().substring(6)))
					errors.addParameterError(f.getName(), "The value is not valid");
		}
	}

	private static boolean applies(String name, Map<String, List<Object[]>> dependent, DIFContextImpl context) {
		for (Object[] rule : dependent.getOrDefault(name, Collections.<Object[]>emptyList())) {
			Object value = context.getRequest().getParameter((String) rule[0]);
			boolean held = false;
			for (String v : (String[]) rule[1])
				held |= value != null && v.trim().equalsIgnoreCase(value.toString());
			if (!held || !applies((String) rule[0], dependent, context))
				return false;
		}
		return true;
	}

	/** The method carrying the annotation, whose value() equals the given one (any value when null). */
	private static Method method(Class<?> stageClass, Class<? extends java.lang.annotation.Annotation> annotation, String value) throws Exception {
		for (Method m : stageClass.getMethods()) {
			java.lang.annotation.Annotation a = m.getAnnotation(annotation);
			if (a != null && (value == null || value.equals(annotation.getMethod("value").invoke(a))))
				return m;
		}
		return null;
	}

	private static Object invoke(Method m, Object stage) throws Exception {
		try {
			return m.invoke(stage);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
