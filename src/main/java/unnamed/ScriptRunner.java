/*
 * Keeps one shared runner holding a stack of variable scopes and a JsonParser that executes
 * scripts. runScript pushes a scope copied from the current one plus doc, this and arg locals,
 * parses the script against it, turns coded failures into dialogs and log entries, and pops the
 * scope afterwards.
 */
package unnamed;

import java.util.Stack;

/**
 * runs scripts in nested variable scopes.
 */
public final class ScriptRunner {

    private static ScriptRunner instance;

    private static Object lock = new Object();

    /* create runtime instance on first use */
    public static ScriptRunner getInstance() {
        // Creation under the lock gives concurrent first calls one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new ScriptRunner();
            }
            return instance;
        }
    }

    /* shared interpreter */
    private final JsonParser interpreter = new JsonParser();

    /* scripting scopes */
    private final Stack scopes = new Stack();

    private ScriptRunner() {
        // start with an empty global scope
        scopes.push(new PropSet());
    }

    /**
     * define a global variable
     */
    public final void defineVariable(String name, ISObject value) {
        // Writes into every stacked scope, so running scripts see the variable and new scopes copy
        // it.
        for (int i = 0; i < scopes.size(); i++) {
            PropSet scope = (PropSet) scopes.elementAt(i);
            scope.setEntry(name, value);
        }
    }

    /**
     * run supplied script
     *
     * @param doc document node, may be null
     */
    public final void runScript(String glueCode, ISObject thisObject, ISObject doc, ISObject argObject) {

        // run code
        boolean entered = false;
        try {
            JsonParser scopeRuntime =
                enterScope(thisObject, doc, argObject);
            // Set only after the push, so finally pops only a scope this call pushed.
            entered = true;
            scopeRuntime.parse(glueCode);
        } catch (CodedException error) {
            String errorMessage = error.getMessage();
            // Code 2 shows a question dialog unlogged, 0 shows one and logs a warning, 1 shows an
            // info dialog and logs an error; other codes are dropped.
            if (error.code == 2) {
                GuiCanvas.getInstance()
                    .showQuestionDialog(
                        0,
                        39,
                        errorMessage,
                        0);
            } else if (error.code == 0) {
                GuiCanvas.getInstance()
                    .showQuestionDialog(
                        1,
                        39,
                        errorMessage,
                        1);
                DebugCanvas.logException("Script failed (warning): " + error.getMessage() + " in " + glueCode, error);
            } else if (error.code == 1) {
                GuiCanvas.getInstance()
                    .showInfoDialog(
                        81,
                        new String[]{errorMessage},
                        1);

                DebugCanvas.logException("Script failed (error): " + error.getMessage() + " in " + glueCode, error);

            }

        } catch (Exception p) {
            DebugCanvas.logException("Script failed: " + p.getMessage() + " in " + glueCode, p);

        } finally {
            if (entered) {
                scopes.pop();
            }
        }
    }

    /**
     * push new stack frame
     */
    private JsonParser enterScope(ISObject thisNode, ISObject docNode, ISObject argNode) {
        synchronized (this.interpreter) {

            // copy local vars and functions to new scope
            PropSet current =
                this.currentScope();
            PropSet newScope = new PropSet();
            // A field that cannot be read becomes the null object instead of aborting the copy.
            for (int i = 0; i < current.size; i++) {

                // copy each entry, falling back to the null object
                String name = current.names[i];
                try {
                    newScope.setEntry(name, current.getField(name, ISObject.getNullObject()));
                } catch (Exception ie) {
                    newScope.setEntry(name, ISObject.getNullObject());
                }
            }

            // add 'doc' local
            if (docNode != null) {
                // A null doc keeps any doc copied from the outer scope; this is always replaced,
                // even by null.
                newScope.setEntry("doc", docNode);
            }

            // add 'this' local
            newScope.setEntry("this", thisNode);
            // add 'arg' local
            newScope.setEntry(
                "arg",
                argNode == null
                    ? ISObject.getNullObject() : argNode);

            this.scopes.push(newScope);

            // return parser
            if (this.interpreter.parsing) {
                JsonParser result =
                    new JsonParser();
                result.root = newScope;
                return result;
            } else {
                interpreter.root = newScope;
                return this.interpreter;
            }
        }
    }

    /**
     * current scope
     */
    private PropSet currentScope() {
        synchronized (this.interpreter) {
            // create initial scope if needed
            if (this.scopes.isEmpty()) {
                // An emptied stack gets a fresh scope, so enterScope always has a source to copy.
                this.scopes.addElement(new PropSet());
            }

            return (PropSet) this.scopes.peek();
        }
    }

}
