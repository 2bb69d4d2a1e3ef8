package norrania.service;

import norrania.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class EmailService {

  Logger logger = Logger.getLogger(EmailService.class.getName());

  @Autowired
  AppConfig appConfig;

  // A private singleton instance of the JavaMailSender
  private static JavaMailSenderImpl mailSender;
  // MIME stuff
  private MimeMessageHelper mimeHelper;
  // Timestamp stuff
  private SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
  private MimeMessage mimeMessage;


  @PostConstruct
  private void init() {    
    logger.info("Initializing Email Service.");
    mailSender = new JavaMailSenderImpl();
    mailSender.setHost(appConfig.getMailHost());
    mailSender.setPort(appConfig.getMailPort());
    // if the service is running externally then there needs to be a username and password
    if (appConfig.isExternal()) {
      mailSender.setUsername(appConfig.getMailUserName());
      mailSender.setPassword(appConfig.getMailPassword());
    }
    Properties mailSenderProp = mailSender.getJavaMailProperties();
    mailSenderProp.put("mail.transport.protocol", "smtp");
    mailSenderProp.put("mail.smtp.auth", appConfig.isAuth());
    mailSenderProp.put("mail.smtp.starttls.enable", appConfig.isTLS());
    mailSenderProp.put("mail.debug", "true");
    mimeMessage = mailSender.createMimeMessage();
  }

  /**
   * mailTemplate
   * 
   * Returns a simple mail message template
   * 
   * @return
   */
  private SimpleMailMessage mailTemplate() {
    SimpleMailMessage message = new SimpleMailMessage();
    message.setText(
        appConfig.getProjectName()+ " NorraNia detected the following issues.\n"
        + "Plese verify the attached stack trace(s) for details\n\n"
        + "===============================================\n" 
        + "NorraNia Issue occured during %s\n");
    return message;
  }

  /**
   * exceptionToString
   * 
   * Returns the stack trace as a string
   * 
   * @param e
   *          an exception
   *          
   * @return  a string containing the contents of a stack trace
   */
  private String exceptionToString(Exception e) {
    StringWriter errors = new StringWriter();
    // Write the exception to a string print writer
    e.printStackTrace(new PrintWriter(errors));
    //return the contents of the stack trace as a string
    return errors.toString();
  }

  /**
   * sendMail
   * 
   * Send a MIME format email using the default contents of the mailTemplate and a provided Exception 
   * Calls sendMail(String mailContent)
   *
   * @param mailContent
   *          an exception
   */
  public void sendMail(Exception mailContent) {
    sendMail(exceptionToString(mailContent));
  }
  
  /**
   * sendMail
   * 
   * Send a MIME format email using the default contents of the mailTemplate and a provided string
   *
   * @param mailContent
   *          the reason for this message, typically the contents of the stack trace
   */
  public void sendMail(String mailContent) {
    logger.info("Sending email");
    time.setTimeZone(TimeZone.getTimeZone("UTC"));
    //Get the template message
    String message = String.format(mailTemplate().getText(),
        time.format(new Timestamp(System.currentTimeMillis())));
    try {
      // Instantiate a MimeMessageHelper object to hand parameter into.
      mimeHelper = new MimeMessageHelper(mimeMessage, true);
      // Get the list of recipient emails entered in the properties file
      List<String> emails = appConfig.getRecipients();
      // Set the email (address) that this mail is from using the localhost of this machine
      mimeHelper.setFrom(
          (appConfig.getMailUserName() == "${norrania.mail.username}") 
          ?
          appConfig.getMailUserName() 
          : 
          "NorraNia@" + InetAddress.getLocalHost().getHostName());
      // Set the (list of) recipients of the mail
      mimeHelper.setTo(emails.toArray(new String[emails.size()]));
      // Set the subject to give some context
      mimeHelper.setSubject("NorraNia Alert! Error detected in " 
          + new Throwable().fillInStackTrace().getStackTrace()[2].getClassName() + " on line "
          + new Throwable().fillInStackTrace().getStackTrace()[1].getLineNumber());
      // Set the body text of the message
      mimeHelper.setText(message);
      // Make a temporary file for the stack trace to live in
      File temp = File.createTempFile("NorraNiaAttachment", "txt");
      if (!temp.exists() || !temp.canWrite()) {
        //throw a generic exception
        throw new Exception();
      }
      //Write the contents of mailContent into the temp file
      PrintWriter out = new PrintWriter(temp);
      out.println(mailContent);
      out.close();
      mimeHelper.addAttachment("NorraNiaException.txt", temp);
      // Send the message
      mailSender.send(mimeMessage);
      logger.info("MIME mail sent!");
    } catch (MessagingException e) {
      // There was an issue initializing the email message.
      //Send a Simple Mail instead and log this failure.
      sendSimpleMail(mailContent);
      logger.info(" Mime Email initialization failed:/n" + exceptionToString(e));
    } catch (IOException e) {
      // Send a Simple Mail instead and log this failure.
      sendSimpleMail(mailContent);
      logger.info(" IO issue makeing temp file :/n" + exceptionToString(e));
    } catch (SecurityException e) {
      // Send a Simple Mail instead and log this failure.
      sendSimpleMail(mailContent);
      logger.info(" Security issue makeing temp file :/n" + exceptionToString(e));
    } catch (Exception e) {
      // Send a Simple Mail instead and log this failure.
      sendSimpleMail(mailContent);
      logger.info("Error making attachment:/n" + exceptionToString(e));
    }
  }

  /**
   * sendSimpleMail
   * 
   * Calls sendSimpleMail(mailContent) with an exceptions string contents
   * 
   * Primarily called from sendMail() if a MIME email fails to send 
   * at least it was attempted...
   *
   * @param mailContent
   *          the reason for this message, typically the contents of the stack trace
   */
  public void sendSimpleMail(Exception mailContent) {
    sendSimpleMail(exceptionToString(mailContent));
  }

  /**
   * sendSimpleMail
   * 
   * Send a BASIC text format email using a provided string for the body
   * 
   * Primarily called from sendMail() if a MIME email fails to send 
   * at least it was attempted...
   *
   * @param mailContent
   *          the reason for this message, typically the contents of the stack trace
   */
  public void sendSimpleMail(String mailContent) {
    logger.info("Sending simple email...");
    time.setTimeZone(TimeZone.getTimeZone("UTC"));
    //Make a basic email message
    SimpleMailMessage mail = new SimpleMailMessage();
    // Get the (list of) recipients for this message
    List<String> emails = appConfig.getRecipients();
    //Set the recipients
    mail.setTo(emails.toArray(new String[emails.size()]));
    // Give this message a subject
    mail.setSubject("NorraNia Alert! Error detected in " 
        + new Throwable().fillInStackTrace().getStackTrace()[1].getClassName());
    //Set the contents of the message
    mail.setText(mailContent);
    //Send the message off...
    mailSender.send(mail);
    logger.info("Simple mail sent!");
  }
}
