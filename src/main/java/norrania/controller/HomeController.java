/*
 * Serves the public pages and handles account sign-up. GET /signup shows the form; the POST checks
 * the submitted user, and on failure flashes the user and the errors and redirects back to the
 * form, which reuses that user. On success it registers the user through UserService and redirects
 * to the index with a thank-you message. The other handlers only return view names.
 */
package norrania.controller;

import norrania.model.User;
import norrania.persistence.UserRepository;
import norrania.service.UserService;
import norrania.util.Errors;

import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class HomeController {

    Logger logger = Logger.getLogger(HomeController.class.getName());
    
    @Autowired
    UserService userService;
    
    @Autowired
    UserRepository userRepository;
    
    /**
     * Mapped for every HTTP method; for GET the method-specific mapping below is the more specific
     * match, so this one serves the remaining methods.
     */
    @RequestMapping("/")
    public String index(RedirectAttributes redirectAttributes) {
        return "index";
    }
    
    @RequestMapping(value = "/admin", method = RequestMethod.GET)
    public String admin() {
        return "admin";
    }
    
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public String index() {
        return "index";
    }
    
    @RequestMapping(value="/signup", method = RequestMethod.GET)
    public String signupForm(Model model) {
        // After a failed POST the flashed user is already in the model, so the form is refilled
        // with what was typed instead of an empty User.
        if (!model.containsAttribute("user")) {
            model.addAttribute("user", new User());
        }
        return "signup";
    }
    
    @RequestMapping(value="/signup", method = RequestMethod.POST)
    public String signupSubmit(@ModelAttribute User user, RedirectAttributes redir) {
        Errors e = new Errors(user,"firstName","lastName","affiliation","password","password2");
        // This check runs before the email checks, so a password mismatch and a bad email are both
        // reported in the same round.
        if (!user.getPassword().equals(user.getPassword2())) {
            e.addError("password", "Password must match repeat password.");
        }
        if (!Errors.isValidMail(user.getEmail())) {
            e.addError("email", "Must be a valid email address.");
        } else {
            try {
                User userByEmail = userRepository.findByEmail(user.getEmail());
                if (userByEmail != null) e.addError("email", "This email address is already in use.");
            } catch (Exception ex) {
                logger.severe(ex.getMessage());
            }
        }
        
        if (e.hasErrors()) {
            // Flash attributes survive the redirect, and redirecting instead of rendering keeps a
            // page refresh from posting the form again.
            redir.addFlashAttribute("user", user)
            .addFlashAttribute("errors", e.getErrors());
            return "redirect:/signup";
        }
        
        user = userService.registerUser(user);
        
        redir.addFlashAttribute("message", "Thank you for your application. You will receive an email from an admin shortly.");
        return "redirect:/";
    }
    
    @RequestMapping(value = "/snippets", method = RequestMethod.GET)
    public String snippets() {
        return "snippets";
    }
    
}
