/*
 * Declares callbacks that report a success flag with a result object, or run with string
 * arguments, double arguments or no arguments.
 */
package kr.co.tordevex.myps2;

interface ArgsInterface {
    void onResult(boolean success, Object result);

    void execute(String... data);

    void execute(Double... data);

    void execute();
}
