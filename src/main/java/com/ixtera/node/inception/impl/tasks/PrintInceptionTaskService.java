/*
 * Task named "print" whose execute step only writes its name and task config to standard output.
 */
package com.ixtera.node.inception.impl.tasks;

public class PrintInceptionTaskService extends AbstractInceptionTaskService {
    @Override
    public String getName() {
        return "print";
    }


    @Override
    public void execute() {
        System.out.println("start service for task " + getName() + " with config " + taskConfig);
    }
}
