/*
 * Runs an external command as a task. execute() first fixes the template, then builds the command
 * line from task and inception properties, starts the process with an environment merged from the
 * JVM and both configs, and pipes its output into the logger. Depending on "background" it either
 * waits for exit or returns at once; "stopOnExit" adds a shutdown hook, and stop() destroys a
 * process still alive. The process field is shared with the reader threads and the hook.
 */
package com.ixtera.node.inception.impl.tasks;

import com.ixtera.node.inception.util.InceptionServiceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ProcessInceptionTaskService extends AbstractInceptionTaskService {
    protected Process process = null;
    protected String template;

    @Override
    public String getName() {
        return "process";
    }

    @Override
    public void execute() {
        // init() must run first, since the overridden getTaskProperty reads the template.
        init();
        runProcess();
    }

    protected void init() {
        initTemplate();
    }


    protected void initTemplate() {
        // Read straight from the task config, without template or default fallback; the current
        // field value, null at first, is the default.
        template = taskConfig.getProperty("template", template);
    }

    protected String getTemplate() {
        return template;
    }

    @Override
    protected String getTaskProperty(String key, String defaultValue) {
        // The template-specific key overrides the plain one. Example with template "java" and key
        // "command": task "java.command", else inception
        // "xplg-inceptions-tasks.process.java.command", else the plain result from task "command"
        // or "xplg-inceptions-tasks.process.command", else defaultValue.
        String result = getTaskPropertyOrDefaultKey(key, defaultValue);
        if (getTemplate() != null && getTemplate().length() > 0) {
            result = getTaskPropertyOrDefaultKey(getTemplate() + "." + key, result);
        }
        return result;
    }

    protected boolean background() {
        String background = getTaskProperty("background", "false");
        // Only the exact string "true" enables it; "TRUE" or "yes" count as false.
        return background.equals("true");
    }

    protected boolean stopOnExit() {
        String stopOnExit = getTaskProperty("stopOnExit", "false");
        return stopOnExit.equals("true");
    }

    protected boolean isAutoCommandByOS() {
        String osCommand = getTaskProperty("os-auto-command", "true");
        return osCommand.equals("true");
    }

    protected String getOperationSystemType() {
        return InceptionServiceUtil.getOperationSystemType();
    }

    /**
     * Defaults give a prefix of bash -c, or CMD.exe /C on Windows; setting the key to an empty
     * string adds no prefix. Any osType other than "win", including "mac", uses the bash key.
     */
    protected void addAutoCommands(List<String> commandsList, String osType) {
        String processCommands = null;
        if (osType.equals("win")) {
            processCommands = getPreProcessCommands("win.pre.process.command", "CMD.exe,/C");
        } else {
            processCommands = getPreProcessCommands("pre.process.command", "bash,-c");
        }
        if (processCommands != null && processCommands.length() > 0) {
            // Split on commas without trimming, so "bash, -c" yields the argument " -c".
            commandsList.addAll(Arrays.asList(processCommands.split(",")));
        }
    }

    protected String getPreProcessCommands(String key, String defaultValue) {
        return getTaskProperty(key, defaultValue);
    }

    protected List<String> buildCommandsList() {
        List<String> commandsList = new ArrayList<>();
        String osType = getOperationSystemType();
        // Example: on Linux this first tries "unix.command"; if that is absent or empty it falls
        // back to "command", and key then also names the numbered arguments.
        String key = osType + ".command";
        String command = getTaskProperty(key);
        if (command == null || command.isEmpty()) {
            key = "command";
            command = getTaskProperty(key);
        }

        // Placeholder sources are the inception config overlaid by the task config, with each task
        // value first resolved against that merged set.
        Properties prop = new Properties();
        prop.putAll(inceptionConfig);
        prop.putAll(taskConfig);
        for (Map.Entry<Object, Object> entry : taskConfig.entrySet()) {
            String value = entry.getValue().toString();
            value = InceptionServiceUtil.replaceWithSystemPlaceholders(value, prop);
            prop.put(entry.getKey().toString(), value);
        }

        // Only the main command has placeholders resolved; the numbered arguments below are added
        // raw.
        command = InceptionServiceUtil.replaceWithSystemPlaceholders(command, prop);
        if (command == null || command.isEmpty()) {
            return commandsList;
        }
        if (isAutoCommandByOS()) {
            addAutoCommands(commandsList, osType);
        }
        commandsList.add(command);
        // Arguments come from key.1, key.2 and so on, stopping at the first missing index; with
        // command.1 and command.3 only command.1 is used.
        int index = 1;
        String input = getTaskProperty(key + "." + index);
        while(input != null) {
            commandsList.add(input);
            index++;
            input = getTaskProperty(key + "." + index);
        }
        return commandsList;
    }


    protected void runProcess() {
        try {
            // Create a ProcessBuilder
            ProcessBuilder processBuilder = new ProcessBuilder();

            List<String> commandsList = buildCommandsList();
            logger.info("Start run process with commands " + commandsList);
            // Nothing is started when no command is configured; the empty list is still logged
            // above.
            if (commandsList.isEmpty()) {
                return;
            }

            // Later puts win: the inherited environment, then system properties, then inception
            // config, then task config entries override variables of the same name.
            Map<String, String> environment = processBuilder.environment();
            environment.putAll(System.getenv());
            environment.putAll(System.getProperties().entrySet().stream()
                    .collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> String.valueOf(entry.getValue()))));
            for (String key : inceptionConfig.stringPropertyNames()) {
                environment.put(key, inceptionConfig.getProperty(key));
            }
            for (String key : taskConfig.stringPropertyNames()) {
                environment.put(key, taskConfig.getProperty(key));
            }
            logger.log(Level.FINER, "environment " + environment);
            // Set the command and arguments
            processBuilder.command(commandsList);

            // Start the process
            process = processBuilder.start();

            // Get the output of the process
            Thread outputThread = new Thread(() -> {
                // Stdout is drained on its own thread, as is stderr, so the child cannot block on
                // a full output pipe; lines go to the logger at FINE.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.log(Level.FINE, "OUTPUT: " + line);
                    }
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Failed to get output stream of process with command " + commandsList, e);
                }
            });

            // Get the error output of the process
            Thread errorThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.log(Level.SEVERE, "ERROR: " + line);
                    }
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Failed to get error stream of process with command " + commandsList, e);
                }
            });
            outputThread.start();
            errorThread.start();
            logger.info("Started process with PID: " + process.pid());
            // In background mode the method returns right after start, leaving the reader threads
            // running.
            if (!background()) {
                // Wait for the process to complete
                int exitCode = process.waitFor();
                logger.info("Process exited with code: " + exitCode);
                // Wait for both threads to finish
                outputThread.join();
                errorThread.join();
            }
            if (stopOnExit()) {
                long pid = process.pid();
                // The hook destroys the process at JVM exit even in background mode, when this
                // method has long returned.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    logger.info("Shutting down process on exit for pid " + pid + " and commands " + commandsList);
                    if (process != null) {
                        process.destroy();
                    }
                }));
            }
        } catch (IOException | InterruptedException e) {
            logger.log(Level.SEVERE, "Failed to run process with config " + taskConfig, e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Only a still-running process is destroyed; a task that never started one leaves the
        // field null.
        if (process != null && process.isAlive()) {
            process.destroy();
        }
    }
}
