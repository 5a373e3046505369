/*
 * Runs shell scripts as root by starting su and returns the exit code together with the merged
 * stdout and stderr text. run first sends the script to su on stdin, and retries it with su -c
 * only when that produced no output. Both paths end in collect, which drains output on a daemon
 * thread, waits up to a timeout, and then takes the exit code from an appended __RC= marker line
 * when one exists. The public helpers build scripts for restarting SystemUI or zygote and for a
 * self check, and summarize shortens a Result into a status line.
 */
package com.example.dynamicislandxposed

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/** 跑 root shell 命令的工具。 */
object RootShell {
    /**
     * collect and the launch paths use exitCode -1 both for a timeout and for su failing to start.
     */
    data class Result(val exitCode: Int, val output: String) {
        val ok: Boolean get() = exitCode == 0
    }

    /**
     * `su` 后不传命令时，命令经 stdin 输入。
     * 末尾补 `echo "__RC=$?"` 上报真退出码。
     */
    private fun runViaStdin(script: String, timeoutMs: Long): Result = try {
        val process = ProcessBuilder("su")
            .redirectErrorStream(true)
            .start()
        // The echo reports the script's last exit status as text, which collect prefers over su's
        // own code. The final exit ends the shell so that waitFor can return.
        val payload = "$script\necho \"__RC=\$?\"\nexit\n"
        // A failed write is swallowed so that collect still reports whatever su printed. Closing
        // stdin marks the end of the input.
        runCatching {
            process.outputStream.write(payload.toByteArray(Charsets.UTF_8))
            process.outputStream.flush()
            process.outputStream.close()
        }
        collect(process, timeoutMs)
    } catch (e: Throwable) {
        Result(-1, e.message ?: "su 启动失败")
    }

    /** fallback：`su -c '<script>'` */
    private fun runViaDashC(script: String, timeoutMs: Long): Result = try {
        val process = ProcessBuilder("su", "-c", script)
            .redirectErrorStream(true)
            .start()
        collect(process, timeoutMs)
    } catch (e: Throwable) {
        Result(-1, e.message ?: "su -c 启动失败")
    }

    /** 读尽 stdout，再从输出里拎出 `__RC=N` 标记拿真退出码。 */
    private fun collect(process: Process, timeoutMs: Long): Result {
        val out = StringBuilder()
        // Reading on another thread while waitFor runs stops the child from stalling on a full
        // pipe. Being a daemon, a stuck read cannot keep the JVM alive.
        val reader = Thread {
            runCatching {
                BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8 * 1024)
                    .forEachLine { synchronized(out) { out.append(it).append('\n') } }
            }
        }.apply { isDaemon = true; start() }
        val done = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        if (!done) runCatching { process.destroy() }
        // Gives the reader up to 2 s to catch output written before exit or destroy. A reader
        // still running after that keeps appending, so the output is copied under its lock.
        reader.join(2_000)
        val text = synchronized(out) { out.toString() }
        // A process that timed out was destroyed and has no usable exit value, so it gets -1.
        val rawExit = runCatching { if (done) process.exitValue() else -1 }.getOrDefault(-1)
        // 优先用 marker 里的退出码，没有时才用进程自身的退出码。
        val rc = text.lineSequence().firstOrNull { it.startsWith("__RC=") }
            ?.substringAfter("__RC=")?.trim()?.toIntOrNull() ?: rawExit
        // For example, "ok\n__RC=3\n" becomes Result(3, "ok"). A marker with a non-numeric value
        // falls back to rawExit.
        val cleaned = text.lineSequence().filterNot { it.startsWith("__RC=") }.joinToString("\n").trim()
        return Result(rc, cleaned)
    }

    /**
     * The choice depends only on output. A silent success over stdin still leads to a second run
     * through su -c, so the script can execute twice. If both runs are blank, the stdin result is
     * returned.
     */
    fun run(script: String, timeoutMs: Long = 15_000): Result {
        val r = runViaStdin(script, timeoutMs)
        if (r.output.isNotBlank()) return r
        val fallback = runViaDashC(script, timeoutMs)
        return if (fallback.output.isNotBlank()) fallback else r
    }

    /**
     * 用 `kill -9` 把同包名下的所有 systemui 相关进程一次性杀完；
     * 找不到进程时退回 `am crash`。
     *
     * 等待方式：轮询 `pidof com.android.systemui`，直到主进程 pid 跟旧值不同。
     */
    fun restartSystemUi(): Result {
        // The script prints OLD=, then one of KILLED:/KILL_FAILED/CRASHED/NO_PID, and NEW=<pid>
        // once the main pid changes. It polls 24 times at 0.5 s intervals. If no new pid appears,
        // NEW is never printed.
        val script =
            "oldmain=\$(pidof com.android.systemui 2>/dev/null | awk '{print \$1}'); " +
            "echo OLD=\$oldmain; " +
            "all=\"\"; " +
            "for pn in com.android.systemui com.flyme.systemui com.flyme.systemuiex; do " +
            "  for p in \$(pidof \$pn 2>/dev/null); do all=\"\$all \$p\"; done; " +
            "done; " +
            "if [ -z \"\$all\" ]; then " +
            "  am crash com.android.systemui >/dev/null 2>&1 && echo CRASHED || echo NO_PID; " +
            "else " +
            "  kill -9 \$all 2>/dev/null && echo KILLED:\$all || echo KILL_FAILED; " +
            "fi; " +
            "i=0; while [ \$i -lt 24 ]; do sleep 0.5; " +   // 最多等 12 秒
            "  newmain=\$(pidof com.android.systemui 2>/dev/null | awk '{print \$1}'); " +
            "  if [ -n \"\$newmain\" ] && [ \"\$newmain\" != \"\$oldmain\" ]; then echo NEW=\$newmain; break; fi; " +
            "  i=\$((i+1)); done"
        // 超时比轮询上限多留 10 秒。
        return run(script, timeoutMs = 22_000)
    }

    /** 请求重启 zygote，setprop 失败时退回 killall。 */
    fun restartZygote(): Result =
        run("setprop ctl.restart zygote; if [ $? -ne 0 ]; then killall zygote; fi; echo ZYGOTE_RESTART_REQUESTED", timeoutMs = 8_000)

    /** 自检：输出 `id -u`、PATH 和 shell；都没输出时再用 `su -c` 跑一次 `id -u`。 */
    fun selfCheck(): Result {
        // run already falls back to su -c. The extra runViaDashC sends a shorter command for when
        // the compound one also printed nothing.
        val r = run("id -u; echo \"PATH=\$PATH\"; echo \"SHELL=\$0\"", timeoutMs = 12_000)
        if (r.output.isNotBlank()) return r
        val fallback = runViaDashC("id -u", timeoutMs = 12_000)
        return if (fallback.output.isNotBlank()) fallback else
            Result(-1, "su 既没有输出也没有报错：KernelSU 授权弹窗可能被拒绝了，或命令被 shell 直接吞掉")
    }

    /** 看 `su` 在不在 PATH 里。 */
    fun suAvailable(): Boolean = runCatching {
        // Any non-empty path counts as available. readText blocks until the stream closes, so
        // waitFor only bounds the exit, and any exception yields false.
        val p = ProcessBuilder("sh", "-c", "command -v su 2>/dev/null || which su 2>/dev/null")
            .redirectErrorStream(true).start()
        val text = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8), 8 * 1024).readText()
        p.waitFor(4, TimeUnit.SECONDS)
        text.trim().isNotEmpty()
    }.getOrDefault(false)

    /**
     * Newlines are flattened to spaces. An empty output is split by exit code, and any other
     * output is cut to its first 120 characters.
     */
    fun summarize(result: Result): String {
        val tail = result.output.replace("\n", " ").trim()
        return when {
            tail.isEmpty() && result.ok -> "已执行"
            tail.isEmpty() -> "没有任何输出（su 起不来或授权被拒）"
            else -> tail.take(120)
        }
    }
}
