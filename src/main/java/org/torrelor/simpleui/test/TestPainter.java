/*
 * Builds one TestPainter, whose constructor does nothing, then prints end.
 */
package org.torrelor.simpleui.test;

public class TestPainter {
	
    public TestPainter() {
    	
    }
    
    public static void main(String[] args) throws Exception {

        new TestPainter();
        System.out.println("end");
    }

    
}
