/*
 * Stand-in for the platform's start: the platform builds the module's Spring context, registers its
 * functions and reactions with its expression engine and evaluates expressions that call them.
 * This start does that part and reads one expression a line from standard input.
 */
package com.torneno.host;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.multirecordschat.MultiRecordsChatSpringConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class PlatformStart {

    private PlatformStart() {}

    /**
     * Builds the context and registers its functions and reactions, as the platform does when it
     * loads the module.
     */
    public static AnnotationConfigApplicationContext load() {
        AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(MultiRecordsChatSpringConfig.class, HostSpringConfig.class);
        context.getBeansOfType(FunctionSupplier.class).values()
                .forEach(supplier -> supplier.getFunctions().forEach(ExpressionEngine::registerFunction));
        context.getBeansOfType(ContextDependentReactionFunction.class).values()
                .forEach(ExpressionEngine::registerReaction);
        return context;
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = load();
             BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String text;
                try {
                    Value result = ExpressionEngine.evaluate(line, new AppianScriptContext());
                    text = String.valueOf(result);
                } catch (Exception e) {
                    text = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // One answer a line: line breaks inside a result are written as \n.
                System.out.println(text.replace("\r", "").replace("\n", "\\n"));
            }
        }
        // The evaluation's worker threads are not daemons, so the end of input ends the process.
        System.exit(0);
    }
}
