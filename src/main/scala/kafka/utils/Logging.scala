/*
 * Lends a class an slf4j logger; info builds its message only when enabled.
 */
package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)

  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msg)
}
